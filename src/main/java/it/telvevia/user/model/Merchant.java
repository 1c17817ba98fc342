/*
 * ActiveAndroid row for the Merchant table, keyed by an indexed prgAzienda, holding descriptive
 * strings, coordinates and two boolean flags, plus helpers that reach other tables. getTipoAzienda
 * looks up the matching MerchantType row by prgTipoAzienda, and the three showPromo methods query
 * Promo rows for this prgAzienda, so each of them hits the database on every call. Coordinates are
 * turned into a Location or LatLng on demand. Equality is based on prgAzienda together with
 * Model's own equality.
 */
package it.telvevia.user.model;

import android.location.Location;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;

import it.telvevia.user.util.GeoUtilities;

import java.util.List;

@Table(name = "Merchant")
public class Merchant extends Model {

    @Column(index=true)
	private Integer prgAzienda;
	@Column
    private String desRagSoc;
	@Column
	private String desLocalita;
	@Column
	private String desIndirizzo;
	@Column
	private String sigCap;
	@Column
	private String desTel1;
	@Column
	private String desEmail;
	@Column
	private String desWeb;
	@Column
	private Integer prgTipoAzienda;
	@Column
	private String desDescriptionOrari;
	@Column
	private String desDescriptionInfo;
	@Column
	private String desFotoName;
	@Column
	private String desProdServNonInclusi;
	@Column
	private String urlLogo;
	@Column
	private String desTwitterUrl;
	@Column
	private String desFacebookUrl;
	@Column
	private Double latitude;
	@Column
	private Double longitude;
	@Column
	private boolean blnPreferred;
	@Column
	private boolean blnEnableCC;
	
	public Double distance;
	
	public Merchant() {}
	
	public Integer getPrgAzienda() {
		return prgAzienda;
	}
	public void setPrgAzienda(Integer prgAzienda) {
		this.prgAzienda = prgAzienda;
	}
	public String getDesRagSoc() {
		return desRagSoc;
	}
	public void setDesRagSoc(String desRagSoc) {
		this.desRagSoc = desRagSoc;
	}
	public String getDesLocalita() {
		return desLocalita;
	}
	public void setDesLocalita(String desLocalita) {
		this.desLocalita = desLocalita;
	}
	public String getDesIndirizzo() {
		return desIndirizzo;
	}
	public void setDesIndirizzo(String desIndirizzo) {
		this.desIndirizzo = desIndirizzo;
	}
	public String getSigCap() {
		return sigCap;
	}
	public void setSigCap(String sigCap) {
		this.sigCap = sigCap;
	}
	public String getDesTel1() {
		return desTel1;
	}
	public void setDesTel1(String desTel1) {
		this.desTel1 = desTel1;
	}
	public String getDesEmail() {
		return desEmail;
	}
	public void setDesEmail(String desEmail) {
		this.desEmail = desEmail;
	}
	public String getDesWeb() {
		return desWeb;
	}
	public void setDesWeb(String desWeb) {
		this.desWeb = desWeb;
	}

	public Integer getPrgTipoAzienda() {
		return prgTipoAzienda;
	}
	
	public MerchantType getTipoAzienda() {
		// The where text names column PrgTipoAzienda, matching MerchantType's field of that name;
		// limit(1) with executeSingle yields the first matching row, or null when no MerchantType
		// has this code.
		return new Select().from(MerchantType.class).where("PrgTipoAzienda = ?", prgTipoAzienda).limit(1).executeSingle();
	}
	
	public void setPrgTipoAzienda(Integer prgTipoAzienda) {
		this.prgTipoAzienda = prgTipoAzienda;
	}

	public String getDesDescriptionInfo() {
		return desDescriptionInfo;
	}
	public void setDesDescriptionInfo(String desDescriptionInfo) {
		this.desDescriptionInfo = desDescriptionInfo;
	}
	public String getDesDescriptionOrari() {
		return desDescriptionOrari;
	}
	public void setDesDescriptionOrari(String desDescriptionOrari) {
		this.desDescriptionOrari = desDescriptionOrari;
	}
	public String getDesProdServNonInclusi() {
		return desProdServNonInclusi;
	}
	public void setDesProdServNonInclusi(String desProdServNonInclusi) {
		this.desProdServNonInclusi = desProdServNonInclusi;
	}
	public String getUrlLogo() {
		return urlLogo;
	}
	public void setUrlLogo(String urlLogo) {
		this.urlLogo = urlLogo;
	}
	
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * Passes the boxed coordinates to GeoUtilities.latLon2Location unchanged, so handling of null
	 * values is left to that method.
	 */
	public Location getLocation() {
		return GeoUtilities.latLon2Location(latitude, longitude);
	}
	
	/**
	 * Both Doubles are unboxed for the LatLng constructor, so latitude and longitude must be set
	 * before this is called.
	 */
	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}
	public String getDesFotoName() {

        return desFotoName;
	}
	public void setDesFotoName(String desFotoName) {
		this.desFotoName = desFotoName;
	}
	public String getDesFacebookUrl() {
		return desFacebookUrl;
	}
	public void setDesFacebookUrl(String desFacebookUrl) {
		this.desFacebookUrl = desFacebookUrl;
	}
	public String getDesTwitterUrl() {
		return desTwitterUrl;
	}
	public void setDesTwitterUrl(String desTwitterUrl) {
		this.desTwitterUrl = desTwitterUrl;
	}
	public boolean isBlnPreferred() {
		return blnPreferred;
	}
	public void setBlnPreferred(boolean blnPreferred) {
		this.blnPreferred = blnPreferred;
	}
	public boolean isBlnEnableCC() {
		return blnEnableCC;
	}
	public void setBlnEnableCC(boolean blnEnableCC) {
		this.blnEnableCC = blnEnableCC;
	}
	
	/**
	 * prgAzienda is concatenated into the where text; a null value yields "prgAzienda = null",
	 * which SQL never treats as true, so the result is false. Only the count matters: any nonzero
	 * number of matching Promo rows gives true.
	 */
	public boolean showPromoBirthday() {
		List<Promo> promos = new Select().from(Promo.class).where("BlnLista = 0 AND prgAzienda = " + prgAzienda + " AND PrgPromoType = 4").execute();
		return promos.size() > 0;
	}

    /**
     * Same query as showPromoBirthday except that the PrgPromoType value is 5 instead of 4;
     * showPromoBonus differs only by using 6.
     */
    public boolean showPromoFirstVisit() {
        List<Promo> promos = new Select().from(Promo.class).where("BlnLista = 0 AND prgAzienda = " + prgAzienda + " AND PrgPromoType = 5").execute();
        return promos.size() > 0;
    }

    public boolean showPromoBonus() {
        List<Promo> promos = new Select().from(Promo.class).where("BlnLista = 0 AND prgAzienda = " + prgAzienda + " AND PrgPromoType = 6").execute();
        return promos.size() > 0;
    }

	@Override
	public String toString() {
		return desRagSoc;
	}

	/**
	 * Starts from Model's hash and folds in prgAzienda with multiplier 31, null counting as 0: a
	 * super hash h and prgAzienda 7 give 31*h + 7, wrapping on int overflow.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((prgAzienda == null) ? 0 : prgAzienda.hashCode());
		return result;
	}

	/**
	 * Requires Model's equality first, then the exact same runtime class, then equal prgAzienda,
	 * where two nulls count as equal; hashCode uses the same two parts, so equal merchants hash
	 * alike.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Merchant other = (Merchant) obj;
		if (prgAzienda == null) {
			if (other.prgAzienda != null)
				return false;
		} else if (!prgAzienda.equals(other.prgAzienda))
			return false;
		return true;
	}
	
}
