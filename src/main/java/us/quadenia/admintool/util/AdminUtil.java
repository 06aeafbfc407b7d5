package us.quadenia.admintool.util;

import us.quadenia.admintool.common.GetServiceGuiReply;
import us.quadenia.admintool.common.GetServiceVersionReply;

/**
 * Answers the two requests every administrable service takes from the admin tool: "getVersion"
 * (the Adler32 checksum of the jar holding its settings window) and "getGui" (that jar's bytes
 * and the window's class name). The jar is read by edu.cyverix.admintool.util.AdminUtil; a read
 * failure is returned in the reply's _exception, never thrown.
 */
public class AdminUtil
{
    public static GetServiceGuiReply getGui(String fileName, String mainClass)
    {
        edu.cyverix.admintool.service.GetServiceGuiReply read =
            edu.cyverix.admintool.util.AdminUtil.getGui(fileName, mainClass);

        GetServiceGuiReply rep;
        // Bytes and class name are copied only when the read succeeded; a failed read gives an
        // empty reply carrying just the exception.
        if (read._exception == null) {
            rep = new GetServiceGuiReply(read.getGuiBytes(), read.getMainClassName());
        }
        else {
            rep = new GetServiceGuiReply();
            rep._exception = read._exception;
        }
        return rep;
    }

    public static GetServiceVersionReply getVersion(String fileName)
    {
        edu.cyverix.admintool.service.GetServiceVersionReply read =
            edu.cyverix.admintool.util.AdminUtil.getVersion(fileName);

        // The checksum is copied even when the read failed, so a caller must check _exception
        // before using it.
        GetServiceVersionReply rep = new GetServiceVersionReply(read.getVersionCheckSum());
        rep._exception = read._exception;
        return rep;
    }
}
