package edu.cyverix.admintool.service;

import edu.cyverix.exception.GenericXcp;

import java.io.Serializable;

/*
This class is to be inherited by all service response messages.
An exception raised while building the reply is stored in the
reply's exception field.
*/
public class AdminServiceReply implements Serializable
{
    /**
     * _rply is an untyped payload; receivers must cast it to the type the called function returns.
     */
    public Object _rply;
	public float  _checksum;
	public GenericXcp _exception;
}
