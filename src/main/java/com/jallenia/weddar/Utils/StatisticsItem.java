/*
 * Pairs a weather condition code with the number of reports carrying it; both values are fixed at
 * construction and, being boxed, may be null.
 */
package com.jallenia.weddar.Utils;

public class StatisticsItem {
    
	private Integer condition;
	private Integer numReports;
	
	public StatisticsItem(Integer condition, Integer numReports) {
		
		this.condition = condition;
		this.numReports = numReports;
		
	}
	
	public Integer getCondition() {
		return condition;
	}
	
	public Integer getNumReports() {
		return numReports;
	}
}
