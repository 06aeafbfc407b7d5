/*
 * Runs a round trip of one Project with five key/value entries through two storage paths, printing
 * progress as it goes. First a serializing freezer writes it to a local file and a serializing
 * defroster reads it back by id. Then a JDBC StorageHandle backs an SQL freezer and defroster that
 * do the same against a database. After each load, the class name of every stored value is
 * printed. All objects live in static fields, and each freezer must save before its defroster
 * loads.
 */
package nlk.util;

import edu.cyverix.utils.Exiting;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.ExtDate;
import nlk.base.FileObjectFreezer;
import nlk.base.GraphicalConceptMap;
import nlk.base.Project;
import nlk.base.SQLObjectDefroster;
import nlk.base.SQLObjectFreezer;
import nlk.base.SerializingObjectDefroster;
import nlk.base.SerializingObjectFreezer;
import nlk.base.StorageHandle;
import nlk.exception.DefrostXcp;
import nlk.exception.FreezeXcp;

public class GregCmi {
	public static void main(String[] args) throws InterruptedException {
		// The Project's id, read later through getId, is the key both defrosters use to load it
		// back.
		newProject = new Project("Project 1", "Sams first project", "Sam Tester", "stester", new ExtDate());
		
		newProject.put("key1", "value1");
		newProject.put("key2", "value2");
		newProject.put("key3", "value3");
		newProject.put("key4", "value4");
		newProject.put("key5", "value5");
		
		
		System.out.println("Calling the Serialization Freezer");
		ObjectOutputStream oos = null;
		FileOutputStream sfos = null;
		try {
			// The same file name is opened for reading at the defroster step, so the read sees
			// what this freezer wrote.
			sfos = new FileOutputStream("serial.nlk");
			sfreezer = new SerializingObjectFreezer(sfos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// A save failure of either kind prints the trace and ends the program through Exiting.
			sfreezer.saveObjectAsNew(newProject);
			sfos = null;
		} catch( FreezeXcp exp ){
			exp.printStackTrace();
			Exiting.exitWithMessage( "GregCmi::main: exiting due to error." );
		} catch (Exception exp) {
			exp.printStackTrace();
			Exiting.exitWithMessage( "GregCmi::main: exiting due to error." );
		}

		System.out.println("Calling the Serialization Defroster");
		try {
			FileInputStream sfis = new FileInputStream("serial.nlk");
			sdefroster = new SerializingObjectDefroster(sfis);
		} catch (Exception e) {
			e.printStackTrace();
			Exiting.exitWithMessage( "GregCmi::main: exiting due to error." );
		} 
		
		Project defrostedCMap = null;
		try{
			// A DefrostXcp is only printed, and the program goes on to print the loaded values.
			defrostedCMap = (Project) sdefroster.loadObject(newProject.getId());
		} catch( DefrostXcp Exp ){
			Exp.printStackTrace();
		}
		
		Enumeration e1 = defrostedCMap.getValues();
		while( e1.hasMoreElements() ){
			System.out.println( e1.nextElement().getClass().getName() );
		}
		
		
		System.out.println( "Creating a JDBC storage handle." );
		try{
			// The handle is configured by one semicolon-separated key=value string giving storage
			// type, connection, driver, credentials and lock/transaction support.
			_sh = new StorageHandle( "storage_type=jdbc;connection_str=jdbc:mysql://203.0.113.10/testbase;driver_type=org.gjt.mm.mysql.Driver;userid=admin;password=<password>;supports_locks=false;supports_transactions=false" );
		} catch( Exception e ){
			e.printStackTrace();
		}
		
		System.out.println( "Creating an SQL object freezer and defroster.");
		try{
			// Both the SQL freezer and the SQL defroster are built on the same storage handle.
			freezer = new SQLObjectFreezer( _sh );
		} catch( FreezeXcp Xcp ){
			Xcp.printStackTrace();
		}
		
    		try{
	    		defroster = new SQLObjectDefroster( _sh );
    		} catch( DefrostXcp Xcp ){
    			Xcp.printStackTrace();
    		}
    		
    		System.out.println( "Calling the SQL Freezer" );
    		try{
    			freezer.saveObjectAsNew( newProject );
    		} catch ( FreezeXcp e ){
    			e.printStackTrace();
    		}
   
		
		System.out.println( "Calling the SQL Defroster" );
		defrostedCMap = null;
		try {
			// Loads by the same id the SQL freezer just saved under. A NullPointerException here
			// is caught and printed like a DefrostXcp.
			defrostedCMap = (Project) defroster.loadObject( newProject.getId());
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (DefrostXcp e) {
			e.printStackTrace();
		}
					
		Enumeration e = defrostedCMap.getValues();
		while( e.hasMoreElements() ){
			System.out.println( e.nextElement().getClass().getName() );
		}
		
		
		// Ends through Exiting with a normal-exit message after both round trips.
		Exiting.exitWithMessage("GregCmi::main: exiting normally.");
	}
	
	protected static StorageHandle _sh;
	protected static FileObjectFreezer ffreezer;
	protected static SerializingObjectDefroster sdefroster;
	protected static SerializingObjectFreezer sfreezer;
	protected static SQLObjectDefroster defroster;
	protected static SQLObjectFreezer freezer;
	protected static Project newProject;
	protected static GraphicalConceptMap newGraphicalConceptMap;
	protected static Hashtable conceptHashtable;
	protected static Hashtable linkHashtable;
}
