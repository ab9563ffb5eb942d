package testsupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import standin.PayServer;

/** The stand-in pay server for one test, on the port SERVER_HOST of settings.properties names. */
public class PayServerRule extends ExternalResource {
    public PayServer pay;

    @Override
    protected void before() throws Throwable {
        pay = PayServer.start(18089);
    }

    @Override
    protected void after() {
        pay.server.stop(0);
    }

    /** The step numbers of the reports received, in order. */
    public List<Integer> steps() throws Exception {
        List<Integer> steps = new ArrayList<>();
        for (JSONObject step : new ArrayList<>(pay.steps)) {
            steps.add(step.getInt("step"));
        }
        return steps;
    }
}
