package nlk.spchker;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * The digram table shipped with the dictionary, read as the dictionary reads it.
 */
public class DigramTableTest
{
   @Test
   public void theAlphabetHoldsTheCharactersReadFromTheFile() throws Exception
   {
      File dta = new File(getClass().getResource("dict/ihmc_dictio.dta").toURI());
      DigramTable dt = new DigramTable(dta.getPath(), 0, null);

      assertEquals("'-abcdefghijklmnopqrstuvwxyz", dt.getAlphabet());
   }
}
