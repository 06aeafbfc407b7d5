package nlk.basic;

import static org.junit.Assert.assertEquals;

import core.TestClient;
import core.base.Core;
import core.base.TestModule;

import java.nio.file.Files;
import java.security.Principal;
import java.util.Vector;

import nlk.event.resourceManager.ModifyDirectoryUserEvt;
import nlk.event.resourceManager.ModifyDirectoryUserRepEvt;
import nlk.util.CMapSettings;
import nlk.util.DirectoryUserInfoPanel;

import org.junit.Test;

/** The cloud account's panel of the preferences dialog. Needs a display (Xvfb). */
public class DirectoryUserProfilePanelTest
{
   /** Answers the directory's modify requests, keeping the names each one asked to set. */
   public static class DirectoryMod extends TestModule
   {
      final Vector<String> _asked = new Vector<String>();

      public void hndlModify(ModifyDirectoryUserEvt evt) throws Exception
      {
         _asked.add(evt._firstName + "/" + evt._lastName + "/" + evt._organization);
         evt.reply(new ModifyDirectoryUserRepEvt(this, (Principal)null));
      }
   }

   /**
    * Names typed while the directory has not given the user's details (the organization left
    * empty): OK sets the names and leaves the organization as it is rather than clearing it.
    */
   @Test
   public void okWithNamesTypedBeforeTheFetchKeepsTheOrganization() throws Exception
   {
      Core core = TestClient.newCore(Files.createTempDirectory("dupp"));
      DirectoryMod mod = new DirectoryMod();
      core.registerForModuleEvt(mod, new ModifyDirectoryUserEvt(), mod, "hndlModify", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      DirectoryUserProfilePanel panel = new DirectoryUserProfilePanel(core, mod, (CMapSettings)core.getAppSettings());
      DirectoryUserInfoPanel fields = TestClient.find(panel, DirectoryUserInfoPanel.class, null);
      fields.setFirstName("Ann");
      fields.setLastName("Lee");
      fields.setEmail("ann@example.org");
      panel.okSelected(null);
      assertEquals("[Ann/Lee/null]", mod._asked.toString());
   }
}
