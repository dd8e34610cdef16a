package com.motorola.blur.service.blur;

/**
 * A running statistic registered with BlurServiceMother.registerStat and printed by
 * BlurServiceMother.getRunningStats.
 */
public interface IStat {

    /**
     * @param dateFirst put the time of the report before its name, so that reports sorted as
     *            strings come in time order
     * @return one line, or null when there is nothing to report
     */
    String report(boolean dateFirst);
}
