package nlk.util;

import edu.cyverix.utils.Exiting;

import java.io.FileInputStream;

import nlk.base.ConceptMap;
import nlk.base.SerializingObjectDefroster;
import nlk.exception.DefrostXcp;

/**
 * Loads a ConceptMap serialized in the file named as argument (by default "serial.nlk",
 * resolved against the working directory), and prints its id.
 */
public class ReadConceptMap
{
	public static void main (
		String[] args
		) throws InterruptedException
	{
		
		System.out.println("Calling the Serialization Defroster");

		try {
			// the file named as argument, else "serial.nlk" in the working directory
			FileInputStream sfis = new FileInputStream(args.length > 0 ? args[0] : "serial.nlk");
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
