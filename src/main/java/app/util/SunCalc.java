package app.util;

/**
 * Sun times for one date and place. sunrise and sunset are epoch milliseconds, or -1 when the sun
 * stays up or stays down all day.
 */
public final class SunCalc {
    public static SunCalc instance;
    public long sunset;
    public long sunrise;
    public int dayState;
    /**
     * Epoch milliseconds of the reference instant; n2000 counts days from here.
     */
    private static final long yr2000 = 946728000000L; // 2000-01-01 12:00 UTC

    public final void computeTimes(long date, double latitude, double longitude) {
        // Days since yr2000
        float n2000 = (date - yr2000) / 8.64E07F;
        // Mean anomaly
        float M = 0.01720197F * n2000 + 6.24006F;
        // Equation of the centre, added term by term onto the mean anomaly
        double Lambda = Math.sin(M) * 0.03341960161924362 + M;
        Lambda = Math.sin(2.0F * M) * 0.00034906598739326 + Lambda;
        Lambda = Math.sin(M * 3.0F) * 5.236000106378924e-06 + Lambda;
        // Perihelion and PI give the ecliptic longitude
        Lambda = Lambda + 1.796593063 + Math.PI;

        // A degree of longitude shifts the day by 1/360 of a day; longitude 36 gives 0.1 day.
        long n = Math.round(n2000 - 0.0009f + (longitude / 360));
        double Jstar = n + 0.0009f - (longitude / 360);
        double Jtransit = Jstar + 0.0053 * Math.sin(M) + -0.0069 * Math.sin(2 * Lambda);

        // Declination of the sun
        double delta = Math.asin(Math.sin(Lambda) * Math.sin(0.4092797040939331));
        // Degrees to radians (pi/180).
        double phi = 0.01745329238474369 * latitude;
        // Hour angle for the sun 6 degrees below the horizon
        double cosOmega = (Math.sin(-0.10471975803375244) - Math.sin(phi) * Math.sin(delta)) / (Math.cos(phi) * Math.cos(delta));

        // These guards must run before acos, which gives NaN outside [-1, 1].
        if (cosOmega >= 1) {
            dayState = 1;
            sunrise = -1L;
            sunset =  -1L;
            return; // sun never rises
        }

        if (cosOmega <= -1) {
            dayState = 0;
            sunrise = -1L;
            sunset =  -1L;
            return; // sun never sets
        }

        // Half-day arc as a fraction of a day; cosOmega 0 gives pi/2 / 2pi = 0.25 day (6 h).
        float omega = (float) (Math.acos(cosOmega) / (2 * Math.PI));

        // Day offset back to epoch milliseconds, 86,400,000 per day.
        sunrise = yr2000 + Math.round((Jtransit - omega) * 8.64E07);
        sunset  = yr2000 + Math.round((Jtransit + omega) * 8.64E07);

        // dayState is 0 only when date lies strictly between the stored sunrise and sunset.
        if (sunrise < date && sunset > date) {
            dayState = 0;
        } else {
            dayState = 1;
        }
    }
}
