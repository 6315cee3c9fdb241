package es.zensavia.transport.a;

import es.zensavia.transport.monitoring.MonitoringConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The transport core's entry, as far as the monitor uses it. */
public class b {

    private static final Logger LOG = LoggerFactory.getLogger(b.class);

    /**
     * Created when the class loads, so a() always returns this one instance.
     */
    private static final b INSTANCE = new b();

    public static b a() {
        return INSTANCE;
    }

    /** One monitoring pass. */
    public void h() {
        LOG.info("Identifier: {}", MonitoringConfig.getIdentifier());
    }
}
