/*
 * ActiveAndroid row for the CreditCard table, keyed by an indexed PrgCard, that stores card
 * attributes and a default flag and offers one display helper, getNumFinaleCartaCustom. Expiry is
 * kept twice, as separate Integer month and year columns and as the Scadenza string, and nothing
 * here keeps the two in step.
 */
package it.telvevia.user.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "CreditCard")
public class CreditCard extends Model {

	@Column(index=true)
	private Integer PrgCard;
	/**
	 * The column takes the field name blnDefault while the accessors are isDefault and setDefault;
	 * being primitive it reads false until set.
	 */
	@Column
	private boolean blnDefault;
	@Column
	private String TipoCarta;
	@Column
	private Integer ExpirationYear;
	@Column
	private Integer ExpirationMonth;
	@Column
	private String NumFinaleCarta;
	@Column
	private String HolderName;
	@Column
	private String Scadenza;

	
	public Integer getPrgCard() {
		return PrgCard;
	}

	public void setPrgCard(Integer prgCard) {
		PrgCard = prgCard;
	}

	public boolean isDefault() {
		return blnDefault;
	}

	public void setDefault(boolean isDefault) {
		this.blnDefault = isDefault;
	}

	public String getTipoCarta() {
		return TipoCarta;
	}

	public void setTipoCarta(String tipoCarta) {
		TipoCarta = tipoCarta;
	}

	public String getNumFinaleCarta() {
		return NumFinaleCarta;
	}
	
	/**
	 * Prefixes the stored trailing digits with a fixed mask of three four-star groups, e.g. stored
	 * "1234" displays as "**** **** **** 1234".
	 */
	public String getNumFinaleCartaCustom() {
		return "**** **** **** " + NumFinaleCarta;
	}

	public void setNumFinaleCarta(String numFinaleCarta) {
		NumFinaleCarta = numFinaleCarta;
	}

	public String getHolderName() {
		return HolderName;
	}

	public void setHolderName(String holderName) {
		HolderName = holderName;
	}

	public Integer getExpirationMonth() {
		return ExpirationMonth;
	}

	public void setExpirationMonth(Integer expirationMonth) {
		ExpirationMonth = expirationMonth;
	}

	public Integer getExpirationYear() {
		return ExpirationYear;
	}

	public void setExpirationYear(Integer expirationYear) {
		ExpirationYear = expirationYear;
	}

	public String getScadenza() {
		return Scadenza;
	}

	public void setScadenza(String scadenza) {
		Scadenza = scadenza;
	}
	
	
}
