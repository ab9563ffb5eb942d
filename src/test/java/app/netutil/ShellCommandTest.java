package app.netutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shell runner of the older screens (busybox httpd, kill, adb). */
public class ShellCommandTest {

    @Test(timeout = 20000)
    public void moreErrorOutputThanAPipeHoldsDoesNotStallTheShell() {
        ShellCommand.CommandResult result = ShellCommand.execute(
                "i=0; while [ $i -lt 20000 ]; do echo \"no such file $i\" 1>&2; i=$((i+1)); done; echo done");
        assertEquals("done", result.successMsg);
        assertTrue(result.errorMsg.endsWith("no such file 19999"));
    }
}
