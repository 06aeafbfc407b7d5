/*
 * Checks that ProcessRunner.run returns false, within ten seconds, when its command cannot be
 * started.
 */
package nlk.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ProcessRunnerTest
{
    @Test(timeout = 10000)
    public void runReturnsWhenTheCommandCannotStart()
    {
        assertFalse(new ProcessRunner("no-such-command-for-process-runner-test", 1).run());
    }
}
