package nlk.util;

import java.io.Serializable;

//  It is occasionally convenient to post an event object to one or more mods
//  where the information content of the event object is null.
//
//  In order to avoid the need to build a special object to send around with
//  no value for the interpretation of the contents, we will instead post a
//  NullObject object.


public class NullObject implements Serializable {

}
