/*
 * Parses and rebuilds blur version strings. fromString splits on dots and checks the prefix, the
 * part count and that no part is empty. It then maps fixed positions to fields, joining whatever
 * lies between the hardware type and the last two parts into the carrier. toString joins the
 * public final fields back in the same order, so a parsed string round-trips, except that numbers
 * lose leading zeros ("01" becomes 1).
 */
package com.motorola.blur.service.blur;

import java.io.IOException;

/**
 * A blur version string: "Blur_Version.<major>.<minor>.<build>.<hardware type>.<carrier>.<language>.<country>",
 * for example "Blur_Version.0.0.1.MB200.Blurdev.en.US". A carrier may itself hold dots; the
 * language and country are always the last two parts.
 */
public class Version {
    public static final String PREFIX = "Blur_Version";

    /**
     * The shortest valid form: prefix, three numbers, hardware type, a one-part carrier, language
     * and country.
     */
    private static final int MIN_PARTS = 8;

    public final int major;
    public final int minor;
    public final int build;
    public final String hardwareType;
    public final String carrier;
    public final String language;
    public final String country;

    private Version(int major, int minor, int build, String hardwareType, String carrier,
            String language, String country) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.hardwareType = hardwareType;
        this.carrier = carrier;
        this.language = language;
        this.country = country;
    }

    /**
     * @throws IOException when the string is null, lacks the prefix or a part, or a version
     *         number is not a non-negative integer
     */
    public static Version fromString(String version) throws IOException {
        if (version == null) {
            throw new IOException("no version");
        }
        // The -1 limit keeps trailing empty parts, so "...en.US." produces an empty last part that
        // the loop below rejects instead of silently dropping.
        String[] parts = version.split("\\.", -1);
        if (parts.length < MIN_PARTS || !PREFIX.equals(parts[0])) {
            throw new IOException("malformed version: " + version);
        }
        for (String part : parts) {
            if (part.length() == 0) {
                throw new IOException("empty part in version: " + version);
            }
        }
        int n = parts.length;
        StringBuilder carrier = new StringBuilder(parts[5]);
        // Parts 5 through n-3 form the carrier. For "Blur_Version.1.2.3.HW.Car.Sub.en.US" (n = 9),
        // the carrier is "Car.Sub", and "en" and "US" stay the language and country.
        for (int i = 6; i < n - 2; i++) {
            carrier.append('.').append(parts[i]);
        }
        return new Version(_number(parts[1], version), _number(parts[2], version),
                _number(parts[3], version), parts[4], carrier.toString(), parts[n - 2], parts[n - 1]);
    }

    private static int _number(String part, String version) throws IOException {
        try {
            int value = Integer.parseInt(part);
            // Negative values such as "-1" are rejected; a value beyond the int range fails
            // parsing and ends at the same IOException.
            if (value >= 0) {
                return value;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IOException("bad number '" + part + "' in version: " + version);
    }

    @Override
    public String toString() {
        return PREFIX + "." + major + "." + minor + "." + build + "." + hardwareType + "."
                + carrier + "." + language + "." + country;
    }
}
