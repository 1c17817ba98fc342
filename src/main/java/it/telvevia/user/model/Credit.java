/*
 * ActiveAndroid row for the Credit table holding a float amount, an indexed creditId and several
 * codes, with helpers that reshape two stored strings for display. The comma-separated
 * prgAziendeList is kept as a single column and split only on demand. datScadenzaCrediti is stored
 * as text and reformatted from a year-month-day prefix to day.month when read through the short
 * getter.
 */
package it.telvevia.user.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@Table(name = "Credit")
public class Credit extends Model {

	@Column
	private float credit;
	@Column(index = true)
	private Integer creditId;
	@Column
	private String datScadenzaCrediti;
	@Column
	private String datCreditiDare;
	@Column
	private Integer prgPush;
	@Column
	private String prgAziendeList;
	@Column
	private Integer prgPromoBase;
	
	public Credit() {
	}

	public void setCreditId(Integer creditId) {
		this.creditId = creditId;
	}

	public Integer getPrgPromoBase() {
		return prgPromoBase;
	}

	public void setPrgPromoBase(Integer prgPromoBase) {
		this.prgPromoBase = prgPromoBase;
	}

	public float getCredit() {
		return credit;
	}

	public void setCredit(float credit) {
		this.credit = credit;
	}

	public String getDatScadenzaCrediti() {
		return datScadenzaCrediti;
	}

	public void setDatScadenzaCrediti(String datScadenzaCrediti) {
		this.datScadenzaCrediti = datScadenzaCrediti;
	}

	public String getDatCreditiDare() {
		return datCreditiDare;
	}

	public void setDatCreditiDare(String datCreditiDare) {
		this.datCreditiDare = datCreditiDare;
	}

	public Integer getPrgPush() {
		return prgPush;
	}

	public void setPrgPush(Integer prgPush) {
		this.prgPush = prgPush;
	}

	
	public String getPrgAziendeListAsString() {
		return prgAziendeList;
	}
	
	public void setPrgAziendeList(String prgAziendeList) {
		this.prgAziendeList = prgAziendeList;
	}
	
	/**
	 * Returns null, not an empty array, for a null or empty string; "12,7,30" gives three entries.
	 * Spaces are not trimmed, so "12, 7" yields " 7", and String.split drops trailing empties, so
	 * "12,7," gives two.
	 */
	public String[] getPrgAziendeListAsArray() {
		return (prgAziendeList != null && prgAziendeList.length() > 0) ? prgAziendeList.split(",") : null;
	}
	
	/**
	 * SimpleDateFormat.parse reads from the start and may ignore trailing text, so a value with a
	 * time after the date still parses; text that fails to parse is returned unchanged.
	 */
	public String getDatScadenzaCreditiShort() {
		String formattedDate = "";
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd").parse(datScadenzaCrediti);
			formattedDate = new SimpleDateFormat("dd.MM").format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			formattedDate = datScadenzaCrediti;
		}
		return formattedDate;
	}

	public String getPrgAziendeList() {
		return prgAziendeList;
	}

}
