package nlk.util.nodeTextHandlers;

import java.util.Vector;

/**
 * Picks a DrawHandler for node text: the first registered handler that accepts and initializes the
 * text, otherwise a plain text handler.
 */
public class DrawHandlerFactory {
    //register the different formaters once for all
    protected static Vector _vDrawHandler = new Vector(3);
    protected static DrawHandler _defaultDH;
    static {
        //put here more handler for different formats
        DrawHandlerFactory.registerDrawHandler(new MathMLDrawHandler());
        // The default handler is used when no registered handler can handle the text.
        _defaultDH = new TextDrawHandler();
    }
    
    public static void registerDrawHandler(DrawHandler dh) {
        // contains uses equals, so a handler equal to one already registered is not added again.
        if(!_vDrawHandler.contains(dh))
            _vDrawHandler.add(dh);
    }
    
    
    //create a draw handler for the text, laid out with vStyles and aligned by iHorAlign
    public static DrawHandler getDrawHandler(String s, Vector vStyles, int iHorAlign) {
        Object[] obj = _vDrawHandler.toArray();
        DrawHandler dh = null;
        DrawHandler dhRet = null;
        // Registration order decides priority when several handlers accept the same text.
        for(int i = 0; i<obj.length; i++) {
            dh = (DrawHandler)obj[i];
            if(dh.canHandleText(s)) {
                // Registered handlers act as prototypes; each call works on a fresh instance, so
                // handlers never share layout state between texts.
                dhRet = dh.getNewInstance();
                if(dhRet.initialize(s, null)) {
                    dhRet.layoutItem(vStyles);
                    dhRet.setHorizontalAlignment(iHorAlign);
                    return dhRet;
                } else {
                    // A handler that accepts the text but fails to initialize is dropped, and the
                    // search continues.
                    dhRet = null;
                }
            }
        } // for all types
        dhRet = _defaultDH.getNewInstance();
        // The default handler's initialize result is ignored; it is always returned.
        dhRet.initialize(s, null);
        dhRet.layoutItem(vStyles);
        dhRet.setHorizontalAlignment(iHorAlign);
        return dhRet;
    }
}
