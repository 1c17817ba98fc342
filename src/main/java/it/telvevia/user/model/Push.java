/*
 * Push holds one push promotion as an ActiveAndroid row in table "Push", filled from a Gson
 * JsonObject by pupulatePushObject, from an org.json object by populateEssentialPushObject (only
 * two ids), or through the long constructor and the setters. Dates stay as raw strings in the row
 * and are parsed to Date on each read by convertToDate, which falls back to the current time, so
 * getDaysToExpiration and the other date getters never receive null. getMerchant links the push to
 * a stored Merchant through prgAzienda. The populate methods only change fields in memory; the row
 * is written only when a caller saves it through Model.
 */
package it.telvevia.user.model;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import it.telvevia.user.util.JsonUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

@Table(name = "Push")
public class Push extends Model implements Serializable {

	/**
	 * Pattern shared by every date column. No zone is set, so strings are read in the device's
	 * default time zone. SimpleDateFormat.parse(String) ignores text after the seconds, so a
	 * trailing fraction still parses.
	 */
	private static final String INPUT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	@Column
	private Integer prgPush = 0;

	/**
	 * Stored under column name "Name" and declared unique with conflict action IGNORE, so the
	 * table keeps at most one row per prgContatto value and a conflicting insert is dropped
	 * instead of raising an error.
	 */
	@Column(name = "Name", onUniqueConflict = Column.ConflictAction.IGNORE, unique = true)
	private Integer prgContatto = 0;
	
	// this isn't part of the push response, it's just the html url for the push popup. 
	@Column
	private String urlHtmlPushPromo = "";
	
	@Column
	private Integer prgPushPromo = 0;

	@Column
	private String desPushPromo = "";
	
	@Column
	private String desTipo = "";
	
	/**
	 * Public, like dataInizio and dataFine, so PushSerializable can copy the raw string; the
	 * getter returns a parsed Date instead.
	 */
	@Column
	public String dataCompletamento = "";
	
	@Column
	private Integer prgPushInvio = 0;
	
	@Column
	private Integer numCreditiInRegalo = 0;
	
	@Column
	private Integer numGgValiditaCrediti = 0;
	
	@Column
	private Integer prgAzienda = 0;
	
	/**
	 * Defaults to the string "0". Neither populate method reads it, so it keeps that value unless
	 * the constructor or the setter changes it.
	 */
	@Column
	private String desMerchatSpendereCrediti = "0";
	
	@Column
	private String desTitlePush = "";
	
	@Column
	private String desMessagePush = "";

	/**
	 * Starts null, as do dataFine, blnNonProporloPiu, dataLettura and blnCreditiSpendibiliSubito;
	 * a null date string makes its getter return the current time.
	 */
	@Column
	public String dataInizio;

	@Column
	public String dataFine;
	
	@Column
	private Boolean blnNonProporloPiu;
	
	@Column
	private String dataLettura;
	
	@Column
	private Boolean blnCreditiSpendibiliSubito;
	
	/**
	 * Fixed, so Java serialization does not derive a new id when members change.
	 */
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Push";
	
	public Push() {
		super();
	}
	
	/**
	 * Sets every column field. The parameter order differs from the field order and many
	 * neighbouring parameters share a type, so swapping two Integer or String arguments still
	 * compiles and stores the wrong values.
	 */
	public Push(Integer prgPush, Integer prgContatto, String dataInizio, String dataFine, String urlHtmlPushPromo, Integer prgPushPromo, String desPushPromo, String desTipo, Boolean blnNonProporloPiu, String dataLettura,
			String dataCompletamento, Integer prgPushInvio, Integer numCreditiInRegalo, Integer numGgValiditaCrediti, Boolean blnCreditiSpendibiliSubito,Integer prgAzienda, String desMerchatSpendereCrediti, String desTitlePush, String desMessagePush) {
		super();
		
		this.prgPush = prgPush;
		this.prgContatto = prgContatto;
		this.dataInizio = dataInizio;
		this.dataFine = dataFine;
		this.urlHtmlPushPromo = urlHtmlPushPromo;
		this.prgPushPromo = prgPushPromo;
		this.desPushPromo = desPushPromo;
		this.desTipo = desTipo;
		this.blnNonProporloPiu = blnNonProporloPiu;
		this.dataLettura = dataLettura;
		this.dataCompletamento = dataCompletamento;
		this.prgPushInvio = prgPushInvio;
		this.numCreditiInRegalo = numCreditiInRegalo;
		this.numGgValiditaCrediti = numGgValiditaCrediti;
		this.blnCreditiSpendibiliSubito = blnCreditiSpendibiliSubito;
		this.prgAzienda = prgAzienda;
		this.desMerchatSpendereCrediti = desMerchatSpendereCrediti;
		this.desTitlePush = desTitlePush;
		this.desMessagePush = desMessagePush;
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
	/**
	 * Returns the unparsed string, so a missing read date stays null here, whereas getDataLettura
	 * would report the current time.
	 */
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
	 * Builds a new SimpleDateFormat on each call. Null input and a ParseException both give new
	 * Date(), so a caller cannot tell an absent or malformed date from one equal to now; for
	 * example, the default empty dataCompletamento fails to parse and becomes now.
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
	 * Whole days until dataFine: the millisecond gap is divided by 86,400,000 and truncated toward
	 * zero, so 36 hours ahead gives 1, 12 hours ahead or behind gives 0, and 36 hours past gives
	 * -1. A missing or unparseable dataFine parses to now, which also gives 0.
	 */
	public long getDaysToExpiration() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this.getDataFine());
		
		long result = (cal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / (24 * 60 * 60 * 1000); 
		return result;
	}
	
	/**
	 * Looks up the first Merchant row whose prgAzienda equals this push's value. Any exception
	 * from the query is swallowed and leaves the result null.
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
	 * Logs the whole source, then overwrites seventeen fields from capitalised keys of the same
	 * names via JsonUtil. urlHtmlPushPromo and desMerchatSpendereCrediti are not read and keep
	 * their current values.
	 */
	public void pupulatePushObject(JsonObject jsonObj) {
		
		Log.i(TAG, "Push source: " + jsonObj);
		this.prgPush = JsonUtil.getJsonIntField(jsonObj, "PrgPush");
		this.prgContatto =  JsonUtil.getJsonIntField(jsonObj, "PrgContatto");
		this.dataInizio = JsonUtil.getJsonStringField(jsonObj, "DataInizio");
		this.dataFine = JsonUtil.getJsonStringField(jsonObj, "DataFine");
		this.prgPushPromo = JsonUtil.getJsonIntField(jsonObj, "PrgPushPromo");
		this.desPushPromo = JsonUtil.getJsonStringField(jsonObj, "DesPushPromo");
		this.desTipo = JsonUtil.getJsonStringField(jsonObj, "DesTipo");
		this.blnNonProporloPiu = JsonUtil.getJsonBooleanField(jsonObj, "BlnNonProporloPiu");
		this.dataLettura = JsonUtil.getJsonStringField(jsonObj, "DataLettura");
		this.dataCompletamento = JsonUtil.getJsonStringField(jsonObj, "DataCompletamento");
		this.prgPushInvio = JsonUtil.getJsonIntField(jsonObj, "PrgPushInvio");
		this.numCreditiInRegalo = JsonUtil.getJsonIntField(jsonObj, "NumCreditiInRegalo");
		this.numGgValiditaCrediti = JsonUtil.getJsonIntField(jsonObj, "NumGgValiditaCrediti");
		this.blnCreditiSpendibiliSubito = JsonUtil.getJsonBooleanField(jsonObj, "BlnCreditiSpendibiliSubito");
		this.prgAzienda = JsonUtil.getJsonIntField(jsonObj, "PrgAzienda");
		this.desTitlePush = JsonUtil.getJsonStringField(jsonObj, "DesTitlePush");
		this.desMessagePush = JsonUtil.getJsonStringField(jsonObj, "DesMessagePush");
	}
	
	/**
	 * Reads only PrgPush and PrgPushInvio with org.json getInt, which throws when a key is missing
	 * or not numeric. The catch swallows that error, so if the second read fails, prgPush already
	 * holds the new value while prgPushInvio keeps its old one.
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

	/**
	 * Neither populate method sets this field, so this setter or the constructor is the only way
	 * it changes.
	 */
	public void setUrlHtmlPushPromo(String urlHtmlPushPromo) {
		this.urlHtmlPushPromo = urlHtmlPushPromo;
	}
}
