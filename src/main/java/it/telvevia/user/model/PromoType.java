/*
 * ActiveAndroid row for the PromoType table with explicitly named columns, two indexed int codes
 * and two strings; toString shows desPattern. Equality and hashing combine Model's own equality
 * with desPattern, prgPatternType and prgPromoType. desPatternType is left out of both, so rows
 * differing only in it compare equal once Model agrees.
 */
package it.telvevia.user.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name ="PromoType")
public class PromoType extends Model {

	@Column(name = "PrgPromoType", index = true)
	private int prgPromoType;
	@Column(name = "PrgPatternType", index = true)
	private int prgPatternType;
	@Column(name = "DesPatternType")
	private String desPatternType;
	@Column(name = "DesPattern")
	private String desPattern;
	
	public PromoType() {
	}

	/**
	 * Arguments come in declaration order but are assigned in another order; each parameter still
	 * lands in its own field, and the object is not stored until Model's save is called.
	 */
	public PromoType(int prgPromoType, int prgPatternType, String desPatternType, String desPattern) {
		this.prgPatternType = prgPatternType;
		this.prgPromoType = prgPromoType;
		this.desPattern = desPattern;
		this.desPatternType = desPatternType;
	}

	public int getPrgPromoType() {
		return prgPromoType;
	}

	public void setPrgPromoType(int prgPromoType) {
		this.prgPromoType = prgPromoType;
	}

	public int getPrgPatternType() {
		return prgPatternType;
	}

	public void setPrgPatternType(int prgPatternType) {
		this.prgPatternType = prgPatternType;
	}

	public String getDesPatternType() {
		return desPatternType;
	}

	public void setDesPatternType(String desPatternType) {
		this.desPatternType = desPatternType;
	}

	public String getDesPattern() {
		return desPattern;
	}

	public void setDesPattern(String desPattern) {
		this.desPattern = desPattern;
	}
	
	@Override
	public String toString() {
		return desPattern;
	}

	
	/**
	 * Folds fields in with multiplier 31: super hash h, null desPattern, prgPatternType 2 and
	 * prgPromoType 3 give 31*(31*(31*h + 0) + 2) + 3 = 29791*h + 65.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((desPattern == null) ? 0 : desPattern.hashCode());
		result = prime * result + prgPatternType;
		result = prime * result + prgPromoType;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		PromoType other = (PromoType) obj;
		if (desPattern == null) {
			if (other.desPattern != null)
				return false;
		} else if (!desPattern.equals(other.desPattern))
			return false;
		if (prgPatternType != other.prgPatternType)
			return false;
		if (prgPromoType != other.prgPromoType)
			return false;
		return true;
	}

	
}
