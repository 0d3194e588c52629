/*
 * Maps each sensor model to its numeric product id and to a flag that says whether the model takes
 * a time sync. Parsers and stored devices turn ids back into models through fromId. Both getCode
 * and getId return the same id.
 */
package sensor;

/**
 * Sensor models by product id (the MiBeacon product id, or the app's own id for the custom
 * firmware and the Qingping frames). The search dialog accepts models by ordinal, so new
 * constants go at the end.
 */
public enum DeviceModel {
    UNKNOWN(0, false),
    LYWSDCGQ(0x01AA, false),
    HHCCJCY01(0x0098, false),
    LYWSD02(0x045B, true),
    CGG1(0x0347, false),
    LYWSD03MMC(0x055B, true),
    CGD1(0x0576, false),
    YM_K1501(0x0131, false),
    CGG1_ENCRYPTED(0x0B48, false),
    CGDK2(0x066F, false),
    MHO_C401(0x0387, true),
    HHCCPOT002(0x015D, false),
    GCLS002(0x03BC, false),
    JQJCY01YM(0x02DF, false),
    MHO_C303(0x06D3, true),
    XMWSDJ04MMC(0x1203, true),
    MJWSD05MMC(0x2832, true),
    LYWSD02MMC(0x16E4, true),
    YEE_RC(0x0153, false),
    MUE4094RT(0x03DD, false),
    MCCGQ02HL(0x098B, false),
    RTCGQ02LM(0x0A8D, false),
    WX08ZM(0x040A, false),
    MJYD02YL(0x07F6, false),
    CGPR1(0x0A83, false),
    YLKG07YL(0x03B6, false),
    M1S_T500(0x0489, false),
    SJWS01LM(0x0863, false),
    ATC(0x123456, false),
    XMZNMS04LM(0x0E1B, false),
    DSL_C08(0x0D83, false),
    XMPIRO2SXS(0x0C3E, false),
    QINGPING_CGG1(0x0807, false),
    XMWXKG01YL(0x0E34, false),
    SZ_RQ_5(0x0BDA, false),
    QINGPING_CGP1W(0x0809, false),
    QINGPING_CGD1(0x080C, false),
    QINGPING_CGDK2(0x0810, false),
    MMC_T201_1(0x00DB, false);

    /**
     * The product id that fromId compares against; it is exact, with no masking.
     */
    private final int code;
    private final boolean timeSync;

    DeviceModel(final int code, final boolean timeSync) {
        this.code = code;
        this.timeSync = timeSync;
    }

    public final int getCode() {
        return code;
    }

    public final int getId() {
        return code;
    }

    /**
     * Set true for seven models, LYWSD02 and LYWSD03MMC among them.
     */
    public final boolean isTimeSyncSupported() {
        return timeSync;
    }

    /**
     * A linear scan in declaration order that returns the first exact match. For example, 0x055B
     * gives LYWSD03MMC. An id that no constant carries falls back to UNKNOWN, and so does 0, which
     * is UNKNOWN's own code.
     */
    public static DeviceModel fromId(final int id) {
        for (final DeviceModel model : values()) {
            if (model.code == id) {
                return model;
            }
        }
        return UNKNOWN;
    }
}
