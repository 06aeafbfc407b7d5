/*
 * Carries a mail request in public fields: recipients, sender, subject, body and the log files to
 * attach. It also holds the function name and token passed to AdminServiceRequest.
 * AdminServiceHelper matches each entry's _filename against the logs folder.
 */
package nlk.adminservice;

import us.quadenia.admintool.common.AdminServiceRequest;
import us.quadenia.admintool.common.FileInfo;

public class SendMailRequest extends AdminServiceRequest
{
    public String[] _to;
    public String _from;
    public String _subject;
    public String _message;
    public FileInfo[] _logFiles;
    
    public SendMailRequest(String functName, Object token, String[] to, String from, String subject, String message, FileInfo[] logFiles)
    {
        super(functName,token);
        _to = to;
        _from = from;
        _subject = subject;
        _message = message;
        _logFiles = logFiles;
    }
}
