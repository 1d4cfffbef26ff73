package za.co.jalravia.utils;

/**
 * Resolves the static refresh rate for a given index.
 */
public class VehicleRefreshRateResolver {
    private static final int REFRESH_RATE_FIVE_MINUTES = 300;
    private static final int REFRESH_RATE_FOUR_MINUTES = 240;
    private static final int REFRESH_RATE_THREE_MINUTES = 180;
    private static final int REFRESH_RATE_TWO_MINUTES = 120;
    public static final int REFRESH_RATE_ONE_MINUTE = 60;

    /**
     * Resolves the static refresh rate index.
     * 
     * @param aRefreshOption
     *            - refresh rate index
     * @return static refresh rate for a given index.
     */
    public int getRefreshRate(final int aRefreshOption) {
        // Values are in seconds. Index 0 gives 60 and 4 gives 300; any index out of range,
        // including a negative one, also falls back to 60.
        int result = REFRESH_RATE_ONE_MINUTE;
        switch (aRefreshOption) {
        case 0:
            result = REFRESH_RATE_ONE_MINUTE;
            break;
        case 1:
            result = REFRESH_RATE_TWO_MINUTES;
            break;
        case 2:
            result = REFRESH_RATE_THREE_MINUTES;
            break;
        case 3:
            result = REFRESH_RATE_FOUR_MINUTES;
            break;
        case 4:
            result = REFRESH_RATE_FIVE_MINUTES;
            break;
        default:
            break;
        }
        return result;
    }
}
