package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.base.PartReader;

/** An event fired to register a <code>PartReader</code> with the <code>ResourceManager</code>. */
public class PartReaderRegistrationEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public PartReaderRegistrationEvt()
    {
        // No-argument form leaves the module null and every registration field unset, with
        // priority 0.
        super(null);
    }

    /** Constructs a <code>PartReaderRegistrationEvt</code>. */
    public PartReaderRegistrationEvt(Module module)
    { super(module); }

    /**
     * Constructs a <code>PartReaderRegistrationEvt</code>.
     * @param mimeType the mime type that this <code>PartReader</code> can read.
     * @param registrantName the name of the registrant.
     * @param partReader a reference to the <code>PartReader</code>.
     * @param partNames a Vector of the part names or null to indicate a processor for the whole <code>Resource</code>. The module can be null if the priority is negative
     * (indicates removing the processor.)
     * @param priority the priority, with 1 being the highest priority and TValues.MinArgFloat being the lowest priority, or a negative value to indicate that
     * the processor should be released. Higher numbered processors are processes before lower numbered ones.
     */
    public PartReaderRegistrationEvt(Module module, String mimeType, String registrantName,
                                    PartReader partReader, Vector partNames, int priority)
    {
        // Base class records the module, which may be null when the priority is negative, that is
        // when unregistering.
        super(module);

        _mimeType = mimeType;
        _registrantName = registrantName;
        _partReader = partReader;
        // A null part names Vector registers the reader for the whole resource rather than for
        // named parts.
        _partNames = partNames;
        // A negative priority releases the reader rather than registering it; otherwise higher
        // numbers run first.
        _priority = priority;
    }

    /** The name of the registrant */
    public String _registrantName;

    /** The mime type of the parts that can be read by this <code>PartReader</code>. */
    public String _mimeType;

    /** The <code>PartReader</code>. */
    public PartReader _partReader;

    /** A Vector of the part names or null to indicate a processor for the whole <code>Resource</code>. The module can be null
     *  if the priority is negative (indicates removing the processor.)
     */
    public Vector _partNames;

    /**
     * The priority, with 1 being the highest priority and TValues.MinArgFloat being the lowest priority, or a negative value to indicate that
     * the processor should be released. Higher numbered processors are processes before lower numbered ones.
     */
    public int _priority;
}
