/*
 * PushSerializable carries the same push data as Push, but as a plain Serializable object with no
 * ActiveAndroid base class, so it has no row id and no table columns. pupulatePushObject copies a
 * Push field by field and keeps the date strings unparsed. convertToDate, getDaysToExpiration and
 * getMerchant then behave as they do in Push. getMerchant still queries the ActiveAndroid
 * database, even though this object is not itself stored there.
 */
package it.telvevia.user.model;

import com.activeandroid.query.Select;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Declares no serialVersionUID, so Java serialization derives one from the class's members, and
 * changing them makes earlier serialized forms unreadable.
 */
public class PushSerializable implements Serializable {
	/**
	 * Same pattern as Push: text is read in the default time zone, and anything after the seconds
	 * is ignored.
	 */
	private static final String INPUT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	private Integer prgPush = 0;
	private Integer prgContatto = 0;
	
	// this isn't part of the push response, it's just the html url for the push popup. 
	private String urlHtmlPushPromo = "";
	
	private Integer prgPushPromo = 0;
	private String desPushPromo = "";
	private String desTipo = "";
	private String dataCompletamento = "";
	private Integer prgPushInvio = 0;
	
	private Integer numCreditiInRegalo = 0;
	private Integer numGgValiditaCrediti = 0;
	private Integer prgAzienda = 0;
	/**
	 * Defaults to "0". pupulatePushObject copies neither this field nor urlHtmlPushPromo, so after
	 * a copy both keep their defaults.
	 */
	private String desMerchatSpendereCrediti = "0";
	private String desTitlePush = "";
	private String desMessagePush = "";
	/**
	 * Starts null, like dataFine, dataLettura and the two Boolean fields; a null date makes its
	 * getter return the current time.
	 */
	private String dataInizio;
	private String dataFine;
	private Boolean blnNonProporloPiu;
	private String dataLettura;
	private Boolean blnCreditiSpendibiliSubito;
	
	private static final String TAG = "Push";
	
	public PushSerializable() {
		super();
	}
	
	public Integer getPrgPush() {
		return prgPush;
	}

	public Integer getPrgContatto() {
		return prgContatto;
	}

	public Date getDataInizio() {
		return convertToDate(dataInizio);
	}

	public Date getDataFine() {
		return convertToDate(dataFine);
	}

	public Integer getPrgPushPromo() {
		return prgPushPromo;
	}

	public String getDesPushPromo() {
		return desPushPromo;
	}

	public String getDesTipo() {
		return desTipo;
	}

	public Boolean getBlnNonProporloPiu() {
		return blnNonProporloPiu;
	}

	public Date getDataLettura() {
		return convertToDate(dataLettura);
	}
	public String getDataLetturaString() {
		return dataLettura;
	}
	
	public Date getDataCompletamento() {
		return convertToDate(dataCompletamento);
	}

	public Integer getPrgPushInvio() {
		return prgPushInvio;
	}

	public Integer getNumCreditiInRegalo() {
		return numCreditiInRegalo;
	}

	public Integer getNumGgValiditaCrediti() {
		return numGgValiditaCrediti;
	}

	public Boolean getBlnCreditiSpendibiliSubito() {
		return blnCreditiSpendibiliSubito;
	}

	public Integer getPrgAzienda() {
		return prgAzienda;
	}

	public String getDesMerchatSpendereCrediti() {
		return desMerchatSpendereCrediti;
	}
	
	public String getDesTitlePush() {
		return desTitlePush;
	}

	public String getDesMessagePush() {
		return desMessagePush;
	}

	
	/**
	 * Null or unparseable input, including the empty default of dataCompletamento, gives the
	 * current time instead of an error.
	 */
	public Date convertToDate(String dateString) {
		Date date;
		try {
			date = (dateString != null) ? 
					new SimpleDateFormat(INPUT_DATE_FORMAT).parse(dateString)
					:
					new Date();
		} catch (ParseException e) {
			date = new Date();
		}
		
		return date;
	}

	/**
	 * Truncating whole-day count as in Push: 47 hours ahead gives 1, and a missing dataFine gives
	 * 0.
	 */
	public long getDaysToExpiration() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this.getDataFine());
		
		long result = (cal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / (24 * 60 * 60 * 1000); 
		return result;
	}
	
	/**
	 * Returns the first Merchant row with a matching prgAzienda, or null when the query throws.
	 */
	public Merchant getMerchant() {
		Merchant merch = null;
		try {
			merch = new Select()
					.from(Merchant.class)
					.where("prgAzienda = ?", this.prgAzienda)
					.limit(1)
					.executeSingle();
		} catch (Exception e) {
			
		}
		return merch;
	}
	
	/**
	 * Copies seventeen fields. The date strings come raw through Push's public fields and
	 * getDataLetturaString, because Push's date getters would turn null or bad strings into the
	 * current time and lose that difference.
	 */
	public void pupulatePushObject(Push push) {
		
		this.prgPush = push.getPrgPush();
		this.prgContatto = push.getPrgContatto();
		this.dataInizio = push.dataInizio;
		this.dataFine = push.dataFine;
		this.prgPushPromo = push.getPrgPushPromo();
		this.desPushPromo = push.getDesPushPromo();
		this.desTipo = push.getDesTipo();
		this.blnNonProporloPiu = push.getBlnNonProporloPiu();
		this.dataLettura = push.getDataLetturaString();
		this.dataCompletamento = push.dataCompletamento;
		this.prgPushInvio = push.getPrgPushInvio();
		this.numCreditiInRegalo = push.getNumCreditiInRegalo();
		this.numGgValiditaCrediti = push.getNumGgValiditaCrediti();
		this.blnCreditiSpendibiliSubito = push.getBlnCreditiSpendibiliSubito();
		this.prgAzienda = push.getPrgAzienda();
		this.desTitlePush = push.getDesTitlePush();
		this.desMessagePush = push.getDesMessagePush();
	}
	
	/**
	 * Same partial behaviour as in Push: getInt failures are swallowed, and a failure on
	 * PrgPushInvio leaves prgPush already updated.
	 */
	public void populateEssentialPushObject(JSONObject json) {
		try {
			this.prgPush = json.getInt("PrgPush");
			this.prgPushInvio = json.getInt("PrgPushInvio");
		} catch (Exception e) {

		}
	}

	public void setPrgPush(Integer prgPush) {
		this.prgPush = prgPush;
	}

	public void setPrgContatto(Integer prgContatto) {
		this.prgContatto = prgContatto;
	}

	public void setDataInizio(String dataInizio) {
		this.dataInizio = dataInizio;
	}

	public void setDataFine(String dataFine) {
		this.dataFine = dataFine;
	}

	public void setPrgPushPromo(Integer prgPushPromo) {
		this.prgPushPromo = prgPushPromo;
	}

	public void setDesPushPromo(String desPushPromo) {
		this.desPushPromo = desPushPromo;
	}

	public void setDesTipo(String desTipo) {
		this.desTipo = desTipo;
	}

	public void setBlnNonProporloPiu(Boolean blnNonProporloPiu) {
		this.blnNonProporloPiu = blnNonProporloPiu;
	}

	public void setDataLettura(String dataLettura) {
		this.dataLettura = dataLettura;
	}

	public void setDataCompletamento(String dataCompletamento) {
		this.dataCompletamento = dataCompletamento;
	}

	public void setPrgPushInvio(Integer prgPushInvio) {
		this.prgPushInvio = prgPushInvio;
	}

	public void setNumCreditiInRegalo(Integer numCreditiInRegalo) {
		this.numCreditiInRegalo = numCreditiInRegalo;
	}

	public void setNumGgValiditaCrediti(Integer numGgValiditaCrediti) {
		this.numGgValiditaCrediti = numGgValiditaCrediti;
	}

	public void setBlnCreditiSpendibiliSubito(Boolean blnCreditiSpendibiliSubito) {
		this.blnCreditiSpendibiliSubito = blnCreditiSpendibiliSubito;
	}

	public void setPrgAzienda(Integer prgAzienda) {
		this.prgAzienda = prgAzienda;
	}

	public void setDesMerchatSpendereCrediti(String desMerchatSpendereCrediti) {
		this.desMerchatSpendereCrediti = desMerchatSpendereCrediti;
	}

	public void setDesTitlePush(String desTitlePush) {
		this.desTitlePush = desTitlePush;
	}

	public void setDesMessagePush(String desMessagePush) {
		this.desMessagePush = desMessagePush;
	}

	public String getUrlHtmlPushPromo() {
		return urlHtmlPushPromo;
	}

	public void setUrlHtmlPushPromo(String urlHtmlPushPromo) {
		this.urlHtmlPushPromo = urlHtmlPushPromo;
	}
}
