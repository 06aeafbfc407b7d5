/*
 * Exposes any object as an Activation DataSource whose input stream is the object's Java
 * serialization, under a content type chosen by the caller; writing through it is always refused.
 */
package nlk.dtservice.data.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

//class returned as a byte stream so that client can unserialize object
public class ObjectDataSource implements DataSource
{

    public ObjectDataSource(Object obj,String type)
    {
        _object=obj;
        _type=type;    
    }
    
    @Override
    public String getContentType() 
    {
        return _type;
    }
        
    @Override
    public InputStream getInputStream() throws IOException 
    {
        // Each call serializes the object again into memory, so the object and all it references
        // must be Serializable or writeObject throws; closing flushes before the bytes are taken.
        ByteArrayOutputStream b_out=new ByteArrayOutputStream();
        ObjectOutputStream oo_stream=new ObjectOutputStream(b_out);
        oo_stream.writeObject(_object);
        oo_stream.close();
        return new ByteArrayInputStream(b_out.toByteArray());
    }
    
    @Override
    public String getName() 
    {
        // The name is the runtime class as given by Class.toString, such as the class name
        // prefixed with "class ".
        return _object.getClass().toString();
    }

    @Override
    public OutputStream getOutputStream() throws IOException 
    {
        throw new IOException();
    }
      
    protected Object _object;
    protected String _type;
}
