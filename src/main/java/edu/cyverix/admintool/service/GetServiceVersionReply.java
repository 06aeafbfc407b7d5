package edu.cyverix.admintool.service;

import java.util.zip.Adler32;

/**
     Reply carrying a service's version
   information as an Adler32 checksum;
   -1 when no checksum is available.
**/

public class GetServiceVersionReply extends AdminServiceReply
{
        public GetServiceVersionReply(Adler32 versionCheckSum)
	    {
		   // Only the checksum value is kept; later updates to the Adler32 object do not change
		   // this reply.
		   _adlerCheckSum = versionCheckSum.getValue();
	    }
        
		/**
		 * -1 marks "no checksum"; a real Adler32 value is never negative as a long, since it fits
		 * in 32 unsigned bits.
		 */
		public GetServiceVersionReply()
		{
           _adlerCheckSum =  -1;
		}
              
		public long getVersionCheckSum()
	    {
		  		 return _adlerCheckSum;
	    }

	    private long _adlerCheckSum;
	    private String _className;

}
