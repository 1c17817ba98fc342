/*
 * Promo is a promotion record stored through ActiveAndroid, where each @Column field maps to a
 * column of the Promo table. Dates are kept as text in the pattern yyyy-MM-dd'T'HH:mm:ss and time
 * slots as HH:mm:ss text. Joda-Time getters and setters convert between those strings and DateTime
 * or LocalTime. The related Merchant and PromoType rows are never stored in the object; they are
 * fetched on demand with Select queries keyed on prgAzienda and prgPromoType. The class also
 * implements Parcelable, and writeToParcel and the Parcel constructor must handle the same fields
 * in the same order with the same null markers.
 */
package it.telvevia.user.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.Phrase;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Table(name = "Promo")
public class Promo extends Model implements Parcelable {

	@Column	private String flgUpdateType;
	/**
	 * The index speeds lookups on prgPromo, which is also the only field of this class that equals
	 * and hashCode compare.
	 */
	@Column(index=true) private Integer prgPromo;
	/**
	 * This is the merchant key that getAzienda concatenates into its WHERE clause.
	 */
	@Column	private Integer prgAzienda;
	@Column	private Integer prgPromoType;
	/**
	 * This field holds text rather than a date type; getDatetimeDataDa parses it, and the DateTime
	 * setter writes it in the same pattern.
	 */
	@Column	private String datDataDa;
	@Column	private String datDataA;
	@Column	private Integer prgSlotOrario;
	@Column	private String desDescrizioneInclusi;
	@Column	private String desCondizioni;
	@Column	private Integer valPercCreditsGift;
	@Column	private Integer valQuantitaCreditsGift;
	@Column	private Float valSogliaSpesaMinima;
	@Column	private Integer valPercDiscount;
	@Column	private Integer valMaxNumberOfUser;
	@Column	private Integer valDaysToGetFedelta;
	@Column	private Float valAcquistoMinimo;
	@Column	private Integer valNumberMinTransaction;
	@Column	private Boolean blnMonday;
	@Column	private Boolean blnTuesday;
	@Column	private Boolean blnWednesday;
	@Column	private Boolean blnThursday;
	@Column	private Boolean blnFriday;
	@Column	private Boolean blnSaturday;
	@Column	private Boolean blnSunday;
	@Column	private Boolean blnOneOnlyADay;
	@Column	private String desSlotOrario;
	/**
	 * The explicit column names equal the field names, so these two columns are named exactly as
	 * the fields.
	 */
	@Column(name="slotOrarioDa") private String slotOrarioDa;
	@Column(name="slotOrarioA") private String slotOrarioA;
	@Column	private String desPromoType;
	@Column	private Integer prgPromoFamily;
	@Column	private Boolean blnLista;
	/**
	 * The fields from here on start with a capital letter, which lets their setters assign without
	 * "this." because the lower-case parameter names differ.
	 */
	@Column	private Integer ValPosizione;
	@Column	private String DesValiditaCondizioni;
	@Column	private String DesGiorniValiditaCondizioni;
	@Column	private String DesValCreditsCondizioni;
	@Column	private String DesCondizioniTelvevia1;
	@Column	private String DesCondizioniTelvevia2;
	@Column	private String DesCondizioniTelvevia3;
	@Column	private String DesCondizioniTelvevia4;
	@Column	private Integer ValDaysToGetPromotion;
	@Column	private String DatDataToGetPromotion;
	@Column	private String DesTitoloPromozione;
	@Column	private Float ValSpesaEffettuata;
	
	private float distance;
	
	public String getFlgUpdateType() {
		return flgUpdateType;
	}
	public void setFlgUpdateType(String flgUpdateType) {
		this.flgUpdateType = flgUpdateType;
	}	
	
	public Integer getPrgPromo() {
		return prgPromo;
	}
	public void setPrgPromo(Integer prgPromo) {
		this.prgPromo = prgPromo;
	}
	public Integer getPrgAzienda() {
		return prgAzienda;
	}
	/**
	 * If prgAzienda is null, the concatenation yields "prgAzienda = null", which never matches in
	 * SQL. The query is built a second time only to log its SQL text, and the result is logged
	 * before it is returned.
	 */
	public Merchant getAzienda() {
		Merchant merchant =  new Select().from(Merchant.class).where("prgAzienda = "+ prgAzienda).executeSingle();
		DebugLog.d(new Select().from(Merchant.class).where("prgAzienda = "+ prgAzienda).toSql());
		DebugLog.d( String.valueOf(merchant) );
		return  merchant ;
	}
	public void setPrgAzienda(Integer prgAzienda) {
		this.prgAzienda = prgAzienda;
	}	
	public Integer getPrgPromoType() {
		return prgPromoType;
	}
	/**
	 * This lookup binds prgPromoType as a parameter instead of concatenating it, and limits the
	 * result to one row.
	 */
	public PromoType getPromoType() {
		return new Select().from(PromoType.class).where("PrgPromoType = ?", prgPromoType).limit(1).executeSingle();
	}
	public void setPrgPromoType(Integer prgPromoType) {
		this.prgPromoType = prgPromoType;
	}
	/**
	 * This setter copies only the type's id, so the PromoType object itself is not kept. Passing
	 * null throws a NullPointerException.
	 */
	public void setPromoType( PromoType promoType ) {
		this.prgPromoType = promoType.getPrgPromoType();
	}	
	/**
	 * Calling toString on the String field returns the same text, but it throws a
	 * NullPointerException when datDataDa was never set.
	 */
	public String getDatDataDa() {
		return datDataDa.toString();
	}	
	/**
	 * The formatter parses in the default time zone. Text that lacks the seconds, or carries a
	 * zone suffix, does not match the pattern and makes parseDateTime throw an
	 * IllegalArgumentException.
	 */
	public DateTime getDatetimeDataDa() {		
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
		return fmt.parseDateTime(datDataDa);
	}		
	/**
	 * This formats with the same pattern that getDatetimeDataDa parses, so a round trip keeps the
	 * local date and time but drops milliseconds and the zone offset.
	 */
	public void setDatDataDa(DateTime datDataDa) {
		this.datDataDa = datDataDa.toString("yyyy-MM-dd'T'HH:mm:ss");
	}
	/**
	 * The text is stored without validation, so a badly formed value only fails later, in
	 * getDatetimeDataDa.
	 */
	public void setDatDataDa(String datDataDa) {
		this.datDataDa = datDataDa;
	}	
	public String getDatDataA() {
		return datDataA.toString();
	}	
	/**
	 * This parses exactly like getDatetimeDataDa and also logs the raw text beside the parsed
	 * value.
	 */
	public DateTime getDatetimeDataA() {		
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
		DateTime dt = fmt.parseDateTime(datDataA); 
		DebugLog.d( "data reale: " + datDataA + " data parsata: " + dt.toString() );
		return dt;
	}	
	public void setDatDataA(DateTime datDataA) {
		this.datDataA = datDataA.toString("yyyy-MM-dd'T'HH:mm:ss");
	}	
	/**
	 * The incoming text is logged and then stored unchecked; getDatetimeDataA is where a wrong
	 * format surfaces.
	 */
	public void setDatDataA(String datDataA) {	
		DebugLog.d( "data da impostare: " + datDataA );			
		this.datDataA = datDataA;
	}	
	public Integer getPrgSlotOrario() {
		return prgSlotOrario;
	}
	public void setPrgSlotOrario(Integer prgSlotOrario) {
		this.prgSlotOrario = prgSlotOrario;
	}
	public String getDesDescrizioneInclusi() {
		return desDescrizioneInclusi;
	}
	public void setDesDescrizioneInclusi(String desDescrizioneInclusi) {
		this.desDescrizioneInclusi = desDescrizioneInclusi;
	}
	public String getDesCondizioni() {
		return desCondizioni;
	}
	/**
	 * The raw conditions text goes through Phrase, with the key numggout bound to the fixed text
	 * "12", and the formatted result is returned as a String.
	 */
	public String getCondizioniReady(){
		return  Phrase.from( getDesCondizioni() )
									.put("numggout", "12" )
									.format().toString()
									;
	}
	public void setDesCondizioni(String desCondizioni) {
		this.desCondizioni = desCondizioni;
	}
	public Integer getValPercCreditsGift() {
		return valPercCreditsGift;
	}
	public void setValPercCreditsGift(Integer valPercCreditsGift) {
		this.valPercCreditsGift = valPercCreditsGift;
	}
	public Integer getValQuantitaCreditsGift() {
		return valQuantitaCreditsGift;
	}
	public void setValQuantitaCreditsGift(Integer valQuantitaCreditsGift) {
		this.valQuantitaCreditsGift = valQuantitaCreditsGift;
	}
	public Float getValSogliaSpesaMinima() {
		return valSogliaSpesaMinima;
	}
	public void setValSogliaSpesaMinima(Float valSogliaSpesaMinima) {
		this.valSogliaSpesaMinima = valSogliaSpesaMinima;
	}
	public Integer getValPercDiscount() {
		return valPercDiscount;
	}
	public void setValPercDiscount(Integer valPercDiscount) {
		this.valPercDiscount = valPercDiscount;
	}
	public Integer getValMaxNumberOfUser() {
		return valMaxNumberOfUser;
	}
	public void setValMaxNumberOfUser(Integer valMaxNumberOfUser) {
		this.valMaxNumberOfUser = valMaxNumberOfUser;
	}
	public Integer getValDaysToGetFedelta() {
		return valDaysToGetFedelta;
	}
	public void setValDaysToGetFedelta(Integer valDaysToGetFedelta) {
		this.valDaysToGetFedelta = valDaysToGetFedelta;
	}
	public Float getValAcquistoMinimo() {
		return valAcquistoMinimo;
	}
	public void setValAcquistoMinimo(Float valAcquistoMinimo) {
		this.valAcquistoMinimo = valAcquistoMinimo;
	}
	public Integer getValNumberMinTransaction() {
		return valNumberMinTransaction;
	}
	public void setValNumberMinTransaction(Integer valNumberMinTransaction) {
		this.valNumberMinTransaction = valNumberMinTransaction;
	}
	public Boolean getBlnMonday() {
		return blnMonday;
	}
	public void setBlnMonday(Boolean blnMonday) {
		this.blnMonday = blnMonday;
	}
	public Boolean getBlnTuesday() {
		return blnTuesday;
	}
	public void setBlnTuesday(Boolean blnTuesday) {
		this.blnTuesday = blnTuesday;
	}
	public Boolean getBlnWednesday() {
		return blnWednesday;
	}
	public void setBlnWednesday(Boolean blnWednesday) {
		this.blnWednesday = blnWednesday;
	}
	public Boolean getBlnThursday() {
		return blnThursday;
	}
	public void setBlnThursday(Boolean blnThursday) {
		this.blnThursday = blnThursday;
	}
	public Boolean getBlnFriday() {
		return blnFriday;
	}
	public void setBlnFriday(Boolean blnFriday) {
		this.blnFriday = blnFriday;
	}
	public Boolean getBlnSaturday() {
		return blnSaturday;
	}
	public void setBlnSaturday(Boolean blnSaturday) {
		this.blnSaturday = blnSaturday;
	}
	public Boolean getBlnSunday() {
		return blnSunday;
	}
	public void setBlnSunday(Boolean blnSunday) {
		this.blnSunday = blnSunday;
	}
	public Boolean getBlnOneOnlyADay() {
		return blnOneOnlyADay;
	}
	public void setBlnOneOnlyADay(Boolean blnOneOnlyADay) {
		this.blnOneOnlyADay = blnOneOnlyADay;
	}
	public String getDesSlotOrario() {
		return desSlotOrario;
	}
	public void setDesSlotOrario(String desSlotOrario) {
		this.desSlotOrario = desSlotOrario;
	}	
	/**
	 * Unlike getSlotOrarioA, this getter calls toString on the field, so an unset slot throws a
	 * NullPointerException instead of returning null.
	 */
	public String getSlotOrarioDa() {
		return slotOrarioDa.toString();
	}
	/**
	 * This parses with HH:mm:ss, so a value such as "09:30" without seconds fails to parse.
	 */
	public LocalTime getSlotLocalTimeDa() {
		DateTimeFormatter dtf = DateTimeFormat.forPattern("HH:mm:ss");
		return dtf.parseLocalTime(this.slotOrarioDa);
	}	
	/**
	 * The two numbers are formatted to text, so setSlotOrarioDa(14, 5) stores "14:05:00". An hour
	 * outside 0–23 or a minute outside 0–59 makes the LocalTime constructor throw.
	 */
	public void setSlotOrarioDa(int hourOfDay, int minuteOfHour) {
		LocalTime time = new LocalTime(hourOfDay, minuteOfHour);
		this.slotOrarioDa = time.toString("HH:mm:ss");
	}
	/**
	 * The text is stored as given, and a null argument throws on toString.
	 */
	public void setSlotOrarioDa(String slotOrarioDa) {
		this.slotOrarioDa = slotOrarioDa.toString();
	}
	/**
	 * The time is formatted to HH:mm:ss, so seconds are kept and milliseconds are dropped.
	 */
	public void setSlotOrarioDa( LocalTime slotOrarioDa) {
		this.slotOrarioDa = slotOrarioDa.toString("HH:mm:ss");
	}		
	/**
	 * This returns the raw field, so null passes through unchanged.
	 */
	public String getSlotOrarioA() {
		return slotOrarioA;
	}
	/**
	 * This uses the same HH:mm:ss parsing as getSlotLocalTimeA's counterpart for the start slot,
	 * so the same text-format rule applies.
	 */
	public LocalTime getSlotLocalTimeA() {
		DateTimeFormatter dtf = DateTimeFormat.forPattern("HH:mm:ss");
		return dtf.parseLocalTime(this.slotOrarioA);
	}	
	/**
	 * setSlotOrarioA(23, 59) stores "23:59:00".
	 */
	public void setSlotOrarioA(int hourOfDay, int minuteOfHour) {
		LocalTime time = new LocalTime(hourOfDay, minuteOfHour);
		this.slotOrarioA = time.toString("HH:mm:ss");
	}
	public void setSlotOrarioA( LocalTime slotOrarioA ) {
		this.slotOrarioA = slotOrarioA.toString("HH:mm:ss");
	}	
	/**
	 * A null argument throws on toString instead of clearing the slot.
	 */
	public void setSlotOrarioA( String slotOrarioA ) {
		this.slotOrarioA = slotOrarioA.toString();
	}	
	public String getDesPromoType() {
		return desPromoType;
	}
	public void setDesPromoType(String desPromoType) {
		this.desPromoType = desPromoType;
	}
	public Integer getPrgPromoFamily() {
		return prgPromoFamily;
	}
	public void setPrgPromoFamily(Integer prgPromoFamily) {
		this.prgPromoFamily = prgPromoFamily;
	}
	public Boolean getBlnLista() {
		return blnLista;
	}
	public void setBlnLista(Boolean blnLista) {
		this.blnLista = blnLista;
	}
	public Integer getValPosizione() {
		return ValPosizione;
	}
	public void setValPosizione(Integer valPosizione) {
		ValPosizione = valPosizione;
	}
	public String getDesValiditaCondizioni() {
		return DesValiditaCondizioni;
	}
	public void setDesValiditaCondizioni(String desValiditaCondizioni) {
		DesValiditaCondizioni = desValiditaCondizioni;
	}
	public String getDesGiorniValiditaCondizioni() {
		return DesGiorniValiditaCondizioni;
	}
	public void setDesGiorniValiditaCondizioni(String desGiorniValiditaCondizioni) {
		DesGiorniValiditaCondizioni = desGiorniValiditaCondizioni;
	}
	public String getDesValCreditsCondizioni() {
		return DesValCreditsCondizioni;
	}
	public void setDesValCreditsCondizioni(String desValCreditsCondizioni) {
		DesValCreditsCondizioni = desValCreditsCondizioni;
	}
	public String getDesCondizioniTelvevia1() {
		return DesCondizioniTelvevia1;
	}
	public void setDesCondizioniTelvevia1(String desCondizioniTelvevia1) {
		DesCondizioniTelvevia1 = desCondizioniTelvevia1;
	}
	public String getDesCondizioniTelvevia2() {
		return DesCondizioniTelvevia2;
	}
	public void setDesCondizioniTelvevia2(String desCondizioniTelvevia2) {
		DesCondizioniTelvevia2 = desCondizioniTelvevia2;
	}
	public String getDesCondizioniTelvevia3() {
		return DesCondizioniTelvevia3;
	}
	public void setDesCondizioniTelvevia3(String desCondizioniTelvevia3) {
		DesCondizioniTelvevia3 = desCondizioniTelvevia3;
	}
	public String getDesCondizioniTelvevia4() {
		return DesCondizioniTelvevia4;
	}
	public void setDesCondizioniTelvevia4(String desCondizioniTelvevia4) {
		DesCondizioniTelvevia4 = desCondizioniTelvevia4;
	}
	public Integer getValDaysToGetPromotion() {
		return ValDaysToGetPromotion;
	}
	public void setValDaysToGetPromotion(Integer valDaysToGetPromotion) {
		ValDaysToGetPromotion = valDaysToGetPromotion;
	}
	public String getDatDataToGetPromotion() {
		return DatDataToGetPromotion;
	}
	public void setDatDataToGetPromotion(String datDataToGetPromotion) {
		DatDataToGetPromotion = datDataToGetPromotion;
	}
	/**
	 * This value exists only in memory and in parcels; it is 0 on any instance loaded from the
	 * table.
	 */
	public float getDistance() {
		return distance;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}
	public String getDesTitoloPromozione() {
		return DesTitoloPromozione;
	}
	public void setDesTitoloPromozione(String desTitoloPromozione) {
		DesTitoloPromozione = desTitoloPromozione;
	}
	public Float getValSpesaEffettuata() {
		return ValSpesaEffettuata;
	}
	public void setValSpesaEffettuata(Float valSpesaEffettuata) {
		ValSpesaEffettuata = valSpesaEffettuata;
	}
	/**
	 * The hash mixes the superclass hash with prgPromo, and a null prgPromo contributes 0. For a
	 * superclass hash h and prgPromo 7, the result is 31*h + 7.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((prgPromo == null) ? 0 : prgPromo.hashCode());
		return result;
	}
	/**
	 * Equality needs all of the following: the superclass equals must agree, both objects must
	 * have the same runtime class, and prgPromo must be equal, with both null counting as equal.
	 * This keeps equals consistent with hashCode, which uses the same two parts.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Promo other = (Promo) obj;
		if (prgPromo == null) {
			if (other.prgPromo != null)
				return false;
		} else if (!prgPromo.equals(other.prgPromo))
			return false;
		return true;
	}
	/**
	 * The no-argument constructor lets instances be created when rows are loaded; it just runs
	 * Model's constructor.
	 */
	public Promo() {
		super();
		
	}


	
	/**
	 * Fields are read in exactly the order writeToParcel writes them, so adding or moving a field
	 * means changing both methods at the same position. Only this class's fields are carried;
	 * nothing from Model is read.
	 */
	protected Promo(Parcel in) {
	      // Nullable numbers are preceded by a 0/1 presence byte; nullable Booleans use 2 for null
	      flgUpdateType = in.readString();
	      // A presence byte of 0 yields null and skips the int, while 1 means the next four bytes
	      // are the value. Reading the int when the byte was 0 would shift every later field.
	      prgPromo = in.readByte() == 0 ? null : in.readInt();
	      prgAzienda = in.readByte() == 0 ? null : in.readInt();
	      prgPromoType = in.readByte() == 0 ? null : in.readInt();
	      datDataDa = in.readString();
	      datDataA = in.readString();
	      prgSlotOrario = in.readByte() == 0 ? null : in.readInt();
	      desDescrizioneInclusi = in.readString();
	      desCondizioni = in.readString();
	      valPercCreditsGift = in.readByte() == 0 ? null : in.readInt();
	      valQuantitaCreditsGift = in.readByte() == 0 ? null : in.readInt();
	      valSogliaSpesaMinima = in.readByte() == 0 ? null : in.readFloat();
	      valPercDiscount = in.readByte() == 0 ? null : in.readInt();
	      valMaxNumberOfUser = in.readByte() == 0 ? null : in.readInt();
	      valDaysToGetFedelta = in.readByte() == 0 ? null : in.readInt();
	      valAcquistoMinimo = in.readByte() == 0 ? null : in.readFloat();
	      valNumberMinTransaction = in.readByte() == 0 ? null : in.readInt();
	      // A byte of 2 becomes null, 0 becomes false, and any other value becomes true.
	      byte tmpBlnMonday = in.readByte();
	      blnMonday = tmpBlnMonday == 2 ? null : tmpBlnMonday != 0;
	      byte tmpBlnTuesday = in.readByte();
	      blnTuesday = tmpBlnTuesday == 2 ? null : tmpBlnTuesday != 0;
	      byte tmpBlnWednesday = in.readByte();
	      blnWednesday = tmpBlnWednesday == 2 ? null : tmpBlnWednesday != 0;
	      byte tmpBlnThursday = in.readByte();
	      blnThursday = tmpBlnThursday == 2 ? null : tmpBlnThursday != 0;
	      byte tmpBlnFriday = in.readByte();
	      blnFriday = tmpBlnFriday == 2 ? null : tmpBlnFriday != 0;
	      byte tmpBlnSaturday = in.readByte();
	      blnSaturday = tmpBlnSaturday == 2 ? null : tmpBlnSaturday != 0;
	      byte tmpBlnSunday = in.readByte();
	      blnSunday = tmpBlnSunday == 2 ? null : tmpBlnSunday != 0;
	      byte tmpBlnOneOnlyADay = in.readByte();
	      blnOneOnlyADay = tmpBlnOneOnlyADay == 2 ? null : tmpBlnOneOnlyADay != 0;
	      desSlotOrario = in.readString();
	      slotOrarioDa = in.readString();
	      slotOrarioA = in.readString();
	      desPromoType = in.readString();
	      prgPromoFamily = in.readByte() == 0 ? null : in.readInt();
	      byte tmpBlnLista = in.readByte();
	      blnLista = tmpBlnLista == 2 ? null : tmpBlnLista != 0;
	      ValPosizione = in.readByte() == 0 ? null : in.readInt();
	      DesValiditaCondizioni = in.readString();
	      DesGiorniValiditaCondizioni = in.readString();
	      DesValCreditsCondizioni = in.readString();
	      DesCondizioniTelvevia1 = in.readString();
	      DesCondizioniTelvevia2 = in.readString();
	      DesCondizioniTelvevia3 = in.readString();
	      DesCondizioniTelvevia4 = in.readString();
	      ValDaysToGetPromotion = in.readByte() == 0 ? null : in.readInt();
	      DatDataToGetPromotion = in.readString();
	      DesTitoloPromozione = in.readString();
	      ValSpesaEffettuata = in.readByte() == 0 ? null : in.readFloat();
	      // distance is a primitive, so it is read with no presence byte, matching the
	      // unconditional write at the end of writeToParcel.
	      distance = in.readFloat();
	    }

	    /**
	     * Returning 0 declares that the parcel holds no file descriptors.
	     */
	    @Override
	    public int describeContents() {
	      return 0;
	    }

	    /**
	     * Android looks up this public static CREATOR to rebuild instances. createFromParcel
	     * delegates to the protected constructor, and newArray returns an array of nulls.
	     */
	    public static final Creator<Promo> CREATOR = new Creator<Promo>() {
	      @Override
	      public Promo createFromParcel(Parcel in) {
	        return new Promo(in);
	      }

	      @Override
	      public Promo[] newArray(int size) {
	        return new Promo[size];
	      }
	    };

	    /**
	     * The flags argument is ignored. Strings are written directly, and boxed numbers and
	     * Booleans get a marker byte first.
	     */
	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	      dest.writeString(flgUpdateType);
	      // Writing 0 alone for null, or 1 followed by the int, is the format that the
	      // constructor's readByte() == 0 test expects.
	      if (prgPromo == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(prgPromo);
	      }
	      if (prgAzienda == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(prgAzienda);
	      }
	      if (prgPromoType == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(prgPromoType);
	      }
	      dest.writeString(datDataDa);
	      dest.writeString(datDataA);
	      if (prgSlotOrario == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(prgSlotOrario);
	      }
	      dest.writeString(desDescrizioneInclusi);
	      dest.writeString(desCondizioni);
	      if (valPercCreditsGift == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(valPercCreditsGift);
	      }
	      if (valQuantitaCreditsGift == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(valQuantitaCreditsGift);
	      }
	      if (valSogliaSpesaMinima == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeFloat(valSogliaSpesaMinima);
	      }
	      if (valPercDiscount == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(valPercDiscount);
	      }
	      if (valMaxNumberOfUser == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(valMaxNumberOfUser);
	      }
	      if (valDaysToGetFedelta == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(valDaysToGetFedelta);
	      }
	      if (valAcquistoMinimo == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeFloat(valAcquistoMinimo);
	      }
	      if (valNumberMinTransaction == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(valNumberMinTransaction);
	      }
	      // Booleans use a single byte for all three states: 2 for null, then 1 or 0 for the
	      // value. No second byte follows.
	      if (blnMonday == null) {
	        dest.writeByte((byte) (2));
	      } else {
	        dest.writeByte((byte) (blnMonday ? 1 : 0));
	      }
	      if (blnTuesday == null) {
	        dest.writeByte((byte) (2));
	      } else {
	        dest.writeByte((byte) (blnTuesday ? 1 : 0));
	      }
	      if (blnWednesday == null) {
	        dest.writeByte((byte) (2));
	      } else {
	        dest.writeByte((byte) (blnWednesday ? 1 : 0));
	      }
	      if (blnThursday == null) {
	        dest.writeByte((byte) (2));
	      } else {
	        dest.writeByte((byte) (blnThursday ? 1 : 0));
	      }
	      if (blnFriday == null) {
	        dest.writeByte((byte) (2));
	      } else {
	        dest.writeByte((byte) (blnFriday ? 1 : 0));
	      }
	      if (blnSaturday == null) {
	        dest.writeByte((byte) (2));
	      } else {
	        dest.writeByte((byte) (blnSaturday ? 1 : 0));
	      }
	      if (blnSunday == null) {
	        dest.writeByte((byte) (2));
	      } else {
	        dest.writeByte((byte) (blnSunday ? 1 : 0));
	      }
	      if (blnOneOnlyADay == null) {
	        dest.writeByte((byte) (2));
	      } else {
	        dest.writeByte((byte) (blnOneOnlyADay ? 1 : 0));
	      }
	      dest.writeString(desSlotOrario);
	      dest.writeString(slotOrarioDa);
	      dest.writeString(slotOrarioA);
	      dest.writeString(desPromoType);
	      if (prgPromoFamily == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(prgPromoFamily);
	      }
	      if (blnLista == null) {
	        dest.writeByte((byte) (2));
	      } else {
	        dest.writeByte((byte) (blnLista ? 1 : 0));
	      }
	      if (ValPosizione == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(ValPosizione);
	      }
	      dest.writeString(DesValiditaCondizioni);
	      dest.writeString(DesGiorniValiditaCondizioni);
	      dest.writeString(DesValCreditsCondizioni);
	      dest.writeString(DesCondizioniTelvevia1);
	      dest.writeString(DesCondizioniTelvevia2);
	      dest.writeString(DesCondizioniTelvevia3);
	      dest.writeString(DesCondizioniTelvevia4);
	      if (ValDaysToGetPromotion == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeInt(ValDaysToGetPromotion);
	      }
	      dest.writeString(DatDataToGetPromotion);
	      dest.writeString(DesTitoloPromozione);
	      if (ValSpesaEffettuata == null) {
	        dest.writeByte((byte) (0));
	      } else {
	        dest.writeByte((byte) (1));
	        dest.writeFloat(ValSpesaEffettuata);
	      }
	      // distance is always written last and with no marker, mirroring the last read in the
	      // constructor.
	      dest.writeFloat(distance);
	    }

	/**
	 * This looks up pattern types 1 and 2 for this promo type. In pattern 1, "{val1}" is replaced
	 * by valQuantitaCreditsGift plus a euro sign, so the pattern "{val1} gift" with value 5 gives
	 * "5€ gift". Pattern 2's text is appended after a newline when a_capo is true and after a
	 * space otherwise. With neither pattern found, the result is an empty string.
	 */
	public String getTxtNumCredits(boolean a_capo){
		String num_credits = "";
				
		// prgPromoType is unboxed to int for getPromoTypePattern, so a null prgPromoType throws a
		// NullPointerException here.
		PromoType promoTypePattern_1 = getPromoTypePattern(prgPromoType, 1);
		PromoType promoTypePattern_2 = getPromoTypePattern(prgPromoType, 2);

		
		// When pattern 1 exists, valQuantitaCreditsGift must be non-null, because toString is
		// called on it.
		if( promoTypePattern_1 != null ){
			num_credits += promoTypePattern_1.getDesPattern().replace(
					"{val1}", 
					valQuantitaCreditsGift.toString() + "\u20ac");
		}
			
		if( promoTypePattern_2 != null ){
			// The separator is added only when pattern 2 exists. If pattern 1 is missing, the
			// result therefore starts with the separator.
			num_credits +=  ( a_capo ? "\n" : " " ) + promoTypePattern_2.getDesPattern();			
		}			
		
		return num_credits;
	}
	
	/**
	 * The title is pattern 4's text for this promo type, or an empty string when there is no such
	 * row. Like getTxtNumCredits, it unboxes prgPromoType and throws if it is null.
	 */
	public String getTitlePromo(){
		String title_promo = "";
		
		PromoType promoTypePattern_4 = getPromoTypePattern(prgPromoType, 4);
		
		if( promoTypePattern_4 != null ){
			DebugLog.i( "###promoTypePattern: " + promoTypePattern_4.getDesPattern() ); 
			title_promo += promoTypePattern_4.getDesPattern();
		}
		
		return title_promo;
	}
	 
	/**
	 * Both ids are bound as parameters; the primitive int arguments mean callers unbox the promo
	 * type before the query runs.
	 */
	private PromoType getPromoTypePattern(int prgPromoType, int prgPatternType){				
		return new Select().from(PromoType.class).where("PrgPromoType = ? AND PrgPatternType = ?", prgPromoType, prgPatternType).executeSingle();
	}
}
