package edu.cyverix.admintool.service;

/**
     Reply carrying a service's GUI jar bytes
   and the name of its main class.
**/

public class GetServiceGuiReply extends AdminServiceReply
{
      public GetServiceGuiReply(byte[] gui, String mainClass)
	    {
		    _gui = gui;
			_mainClass = mainClass;
	    }
        
		/**
		 * Used on failure: both the jar bytes and the main class name stay null, so callers check
		 * _exception first.
		 */
		public GetServiceGuiReply()
		{
           _gui =  null;
		}
        
		public byte[] getGuiBytes()
	    {
		  		 return _gui;
	    }

		public String getMainClassName()
	    {
              return _mainClass;
        }


	    /**
	     * The array is stored as given, so later changes to the caller's array show through.
	     */
	    private byte[]  _gui;
		private String  _mainClass;

}
