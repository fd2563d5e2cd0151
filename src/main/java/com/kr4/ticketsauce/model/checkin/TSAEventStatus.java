/*
 * Holds a redeemed count, a total and a percent, and renders an attendance summary. The summary
 * recomputes the percentage from redeemed and total instead of using the stored percent field.
 */
package com.kr4.ticketsauce.model.checkin;

import com.kr4.ticketsauce.model.user.UserEventPermission;

import java.text.DecimalFormat;

public class TSAEventStatus {

	Double redeemed;
	Double total;
	Double percent;

	public Double getRedeemed() {
		return redeemed;
	}

	public void setRedeemed(Double redeemed) {
		this.redeemed = redeemed;
	}

	public Double getTotal() {
		return total;
	}

	public void setTotal(Double total) {
		this.total = total;
	}

	public Double getPercent() {
		return percent;
	}

	public void setPercent(Double percent) {
		this.percent = percent;
	}

	/**
	 * A null permission gives "??". Otherwise the counts, truncated by intValue, appear only when
	 * canDisplayCheckIn allows: 25 of 40 reads "Attendance: 25/40 62.50%" with permission and
	 * "Attendance: 62.50%" without.
	 */
	public String getStatusStringWithPermissions(UserEventPermission permission) {
		if (permission == null) {
			
			return "??";
		} 
		
		StringBuilder result = new StringBuilder();
		result.append("Attendance:");

		if (permission.canDisplayCheckIn()) {
			result.append(" " + redeemed.intValue() + "/" + total.intValue());
		}
		

		// The "#.00" pattern drops the leading zero and would print 0 as ".00", hence the explicit
		// "0.00%" case, which also covers 0 of 0 (NaN). For example, 25 of 40 gives "62.50%".
		DecimalFormat df = new DecimalFormat("#.00");
		Double percentage = ((redeemed / total) * 100D);
		if (percentage == 0D || percentage.isNaN()) {
			result.append(" 0.00%");
		} else {
			result.append(" " + df.format(percentage) + "%");
		}

		return result.toString();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("Attendance:");

		DecimalFormat df = new DecimalFormat("#.00");
		// Here the counts always appear, with a dash before the percentage: 25 of 40 gives
		// "Attendance: 25/40 - 62.50%".
		Double percentage = ((redeemed / total) * 100D);

		result.append(" " + redeemed.intValue() + "/" + total.intValue() + " - " + df.format(percentage) + "%");

		return result.toString();
	}

}
