/*
 * TelveviaTransaction holds one transaction as ActiveAndroid columns, exposed through plain
 * getters and setters: an indexed prgTransazione, prgContatto, desRagSoc, a raw date string,
 * flgPaymentType, a set of float amounts and a first-transaction flag. getDatetimeDataTransazione
 * turns the stored string into a Joda DateTime, accepting it with or without milliseconds.
 * getDatDataTransazioneFormatted builds a display string from that DateTime. equals and hashCode
 * extend Model's versions with prgTransazione, so two instances match only when Model already
 * considers them equal and they carry the same prgTransazione.
 */
package it.telvevia.user.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

/**
 * Transaction row that ActiveAndroid stores in table "TelveviaTransaction". The date is kept as a
 * string and parsed on read.
 */
@Table(name = "TelveviaTransaction")
public class TelveviaTransaction extends Model {

	/**
	 * Indexed column, so lookups by this id can use the index; it is also the field that equals
	 * and hashCode compare.
	 */
	@Column(index=true)
	private Integer prgTransazione;
	
	@Column
	private String desRagSoc;
	
	@Column
	private Integer prgContatto;

	@Column
	private String datDataTransazione;

	/**
	 * The amounts are primitive floats, so an unset value reads as 0 rather than null, and stored
	 * values carry float rounding.
	 */
	@Column
	private float crediti;

	@Column
	private float spesaTot;

	@Column
	private String flgPaymentType;
	
	@Column
	private float totaleConto;

	@Column
	private float pagato;

	@Column
	private float valCreditiSpesi;
	
	@Column
	private float valCreditiBase;

	@Column
	private float valCreditiPlus;

	@Column
	private float valCreditiSaldi;

	@Column
	private float valCreditiCompleanno;

	@Column
	private float valCreditiFedelta;

	@Column
	private float valCreditiFirstVisit;
	
	@Column
	private float valCreditiGuadagnati;
	
	@Column
	private float valCreditiTelvevia;
	
	@Column
	private boolean valoreBlnPrimaTransazioneMerchant;
	
	
	public Integer getPrgTransazione() {
		return prgTransazione;
	}

	public void setPrgTransazione(Integer prgTransazione) {
		this.prgTransazione = prgTransazione;
	}

	public String getDesRagSoc() {
		return desRagSoc;
	}

	public void setDesRagSoc(String desRagSoc) {
		this.desRagSoc = desRagSoc;
	}

	public Integer getPrgContatto() {
		return prgContatto;
	}

	public void setPrgContatto(Integer prgContatto) {
		this.prgContatto = prgContatto;
	}

	public String getDatDataTransazione() {
		return datDataTransazione;
	}
	
	/**
	 * Builds a formatter with no printer and two parsers on every call, so it can parse but not
	 * print. The stored text must match one pattern completely, ending either in seconds or in
	 * seconds plus three millisecond digits; otherwise parseDateTime throws
	 * IllegalArgumentException. The patterns carry no zone, so the result is in the default time
	 * zone.
	 */
	public DateTime getDatetimeDataTransazione() {		
				
		DateTimeParser[] parsers = { 
				DateTimeFormat.forPattern( "yyyy-MM-dd'T'HH:mm:ss.SSS" ).getParser(),
				DateTimeFormat.forPattern( "yyyy-MM-dd'T'HH:mm:ss" ).getParser() };
		DateTimeFormatter formatter = new DateTimeFormatterBuilder().append( null, parsers ).toFormatter();
		DateTime result = formatter.parseDateTime(datDataTransazione);
		
		return result;
	}
	
	/**
	 * Prints the day, the abbreviated month name in the default locale, the year and 24-hour time
	 * without seconds. Any parse failure from getDatetimeDataTransazione reaches the caller.
	 */
	public String getDatDataTransazioneFormatted() {
		return getDatetimeDataTransazione().toString("dd MMM yyyy HH:mm");
	}

	public void setDatDataTransazione(String datDataTransazione) {
		this.datDataTransazione = datDataTransazione;
	}

	public float getCrediti() {
		return crediti;
	}

	public void setCrediti(float crediti) {
		this.crediti = crediti;
	}

	public float getSpesaTot() {
		return spesaTot;
	}

	public void setSpesaTot(float spesaTot) {
		this.spesaTot = spesaTot;
	}

	public String getFlgPaymentType() {
		return flgPaymentType;
	}

	public void setFlgPaymentType(String flgPaymentType) {
		this.flgPaymentType = flgPaymentType;
	}

	public float getTotaleConto() {
		return totaleConto;
	}

	public void setTotaleConto(float totaleConto) {
		this.totaleConto = totaleConto;
	}

	public float getPagato() {
		return pagato;
	}

	public void setPagato(float pagato) {
		this.pagato = pagato;
	}

	public float getValCreditiSpesi() {
		return valCreditiSpesi;
	}

	public void setValCreditiSpesi(float valCreditiSpesi) {
		this.valCreditiSpesi = valCreditiSpesi;
	}

	public float getValCreditiBase() {
		return valCreditiBase;
	}

	public void setValCreditiBase(float valCreditiBase) {
		this.valCreditiBase = valCreditiBase;
	}

	public float getValCreditiPlus() {
		return valCreditiPlus;
	}

	public void setValCreditiPlus(float valCreditiPlus) {
		this.valCreditiPlus = valCreditiPlus;
	}

	public float getValCreditiSaldi() {
		return valCreditiSaldi;
	}

	public void setValCreditiSaldi(float valCreditiSaldi) {
		this.valCreditiSaldi = valCreditiSaldi;
	}

	public float getValCreditiCompleanno() {
		return valCreditiCompleanno;
	}

	public void setValCreditiCompleanno(float valCreditiCompleanno) {
		this.valCreditiCompleanno = valCreditiCompleanno;
	}

	public float getValCreditiFedelta() {
		return valCreditiFedelta;
	}

	public void setValCreditiFedelta(float valCreditiFedelta) {
		this.valCreditiFedelta = valCreditiFedelta;
	}

	public float getValCreditiFirstVisit() {
		return valCreditiFirstVisit;
	}

	public void setValCreditiFirstVisit(float valCreditiFirstVisit) {
		this.valCreditiFirstVisit = valCreditiFirstVisit;
	}

	public float getValCreditiGuadagnati() {
		return valCreditiGuadagnati;
	}

	public void setValCreditiGuadagnati(float valCreditiGuadagnati) {
		this.valCreditiGuadagnati = valCreditiGuadagnati;
	}

	public float getValCreditiTelvevia() {
		return valCreditiTelvevia;
	}

	public void setValCreditiTelvevia(float valCreditiTelvevia) {
		this.valCreditiTelvevia = valCreditiTelvevia;
	}

	/**
	 * Folds prgTransazione into Model's hash as 31 * super.hashCode() plus the id's hash, using 0
	 * for a null id, which matches the fields that equals checks.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((prgTransazione == null) ? 0 : prgTransazione.hashCode());
		return result;
	}

	/**
	 * Checks identity first, then Model's equals, then an exact class match so the cast below
	 * fits, and finally a null-safe comparison of prgTransazione in which two null ids count as
	 * equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		TelveviaTransaction other = (TelveviaTransaction) obj;
		if (prgTransazione == null) {
			if (other.prgTransazione != null)
				return false;
		} else if (!prgTransazione.equals(other.prgTransazione))
			return false;
		return true;
	}

	/**
	 * The getter uses the get prefix rather than is; the primitive boolean column reads false
	 * until set.
	 */
	public boolean getValoreBlnPrimaTransazioneMerchant() {
		return valoreBlnPrimaTransazioneMerchant;
	}

	public void setValoreBlnPrimaTransazioneMerchant(boolean valoreBlnPrimaTransazioneMerchant) {
		this.valoreBlnPrimaTransazioneMerchant = valoreBlnPrimaTransazioneMerchant;
	}
	
}
