package nlk.util;

import edu.cyverix.utils.Exiting;

import java.io.FileInputStream;

import nlk.base.ConceptMap;
import nlk.base.SerializingObjectDefroster;
import nlk.exception.DefrostXcp;

/**
 * Loads a ConceptMap serialized in "serial.nlk", resolved against the working directory, and
 * prints its id.
 */
public class ReadConceptMap
{
	public static void main (
		String[] args
		) throws InterruptedException
	{
		
		System.out.println("Calling the Serialization Defroster");

		try {
			FileInputStream sfis = new FileInputStream("serial.nlk");
			sdefroster = new SerializingObjectDefroster(sfis);
		}
		catch (Exception e) {
					e.printStackTrace();
					Exiting.exitWithMessage("ReadConceptMap::main: exiting due to error.");
		}

		ConceptMap defrostedConceptMap  = null;

		try {
			defrostedConceptMap = (ConceptMap)sdefroster.loadObject();
		}
		catch (DefrostXcp Exp) {Exp.printStackTrace();}

		defrostedConceptMap.getValues();
		System.out.println(defrostedConceptMap.getId());
		Exiting.exitWithMessage("ReadConceptMap::main: normally.");
	}

	protected static SerializingObjectDefroster sdefroster;
} // class ReadConceptMap
