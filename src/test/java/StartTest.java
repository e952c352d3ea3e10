import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends HeadlessGame {

    @Test
    public void twoLogosThenTheTitleAndAnyKeyOpensTheMainMenu() throws Exception {
        waitFor("the first logo", () -> state() == -1 && field("logoImage") != null);
        // The second logo is loaded in state 0 and held for one second, most of it in state 1.
        waitFor("the second logo", () -> state() <= 1 && get("nextState") == 0);
        waitFor("the title", () -> state() == 1 && get("nextState") == 1);
        key(KEY_9, () -> state() == 2);
        assertEquals(0, get("selectedIndex"));
        assertEquals(5, get("itemCount"));
    }
}
