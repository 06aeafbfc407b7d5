package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.PartWriter;

/** An event fired to register a <code>PartWriter</code> with the <code>ResourceManager</code>. */
public class PartWriterRegistrationEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public PartWriterRegistrationEvt()
    {
        // No-argument form leaves the module null and every registration field unset, with
        // priority 0.
        super(null);
    }

    /** Constructs a <code>PartWriterRegistrationEvt</code>. */
    public PartWriterRegistrationEvt(Module module)
    { super(module); }

    /**
     * Constructs a <code>PartWriterRegistrationEvt</code>.
     * @param mimeType the mime type that this <code>PartWriter</code> can write.
     * @param registrantName the name of the registrant.
     * @param partWriter a reference to the <code>PartWriter</code>.
     * @param priority the priority, with 1 being the highest priority and TValues.MinArgFloat being the lowest priority, or a negative value to indicate that
     * the processor should be released. Higher numbered processors are processes before lower numbered ones. The module can be null
     * if the priority is negative (indicates removing the processor.)
     */
    public PartWriterRegistrationEvt(Module module, String mimeType, String registrantName,
                                     PartWriter partWriter, int priority)
    {
        // Base class records the module, which may be null when the priority is negative, that is
        // when unregistering.
        super(module);

        _mimeType = mimeType;
        _registrantName = registrantName;
        _partWriter = partWriter;
        // A negative priority releases the writer rather than registering it; otherwise higher
        // numbers run first.
        _priority = priority;
    }

    /** The name of the registrant */
    public String _registrantName;

    /** The mime type of the parts that can be written by this <code>PartWriter</code>. */
    public String _mimeType;

    /** The <code>PartWriter</code> details. */
    public PartWriter _partWriter;

    /**
     * The priority, with 1 being the highest priority and TValues.MinArgFloat being the lowest priority, or a negative value to indicate that
     * the processor should be released. Higher numbered processors are processes before lower numbered ones. The module can be null
     * if the priority is negative (indicates removing the processor.)
     */
    public int _priority;
}
