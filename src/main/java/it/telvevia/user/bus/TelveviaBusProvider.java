package it.telvevia.user.bus;

/**
 * Used to access the unique instance of the bus
 */
public class TelveviaBusProvider {

    /**
     * Created once at class load, so every caller shares the same bus.
     */
    private static final MainThreadBus SINGLETON = new MainThreadBus();

    public static MainThreadBus getBus(){
        return SINGLETON;
    }
}
