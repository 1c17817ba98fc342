/*
 * PushDetail stores a promotion's prgPushPromo, desPushPromo and HTML URL as an ActiveAndroid row
 * in table "PushDetail", filled from a Gson JsonObject by pupulatePushObject. Unlike Push's
 * populate method, it reads the UrlHtmlPushPromo key. Its fields start null until populated.
 */
package it.telvevia.user.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonObject;

import it.telvevia.user.util.JsonUtil;

import java.io.Serializable;

@Table(name = "PushDetail")
public class PushDetail extends Model implements Serializable {

	@Column
	private Integer prgPushPromo;

	@Column
	private String desPushPromo;
	
	@Column
	private String urlHtmlPushPromo;
	
	public PushDetail() {
		super();
	}
	
	public Integer getPrgPushPromo() {
		return prgPushPromo;
	}

	public String getDesPushPromo() {
		return desPushPromo;
	}
	
	public String getUrlHtmlPushPromo() {
		return urlHtmlPushPromo;
	}

	public void pupulatePushObject(JsonObject jsonObj) {	
		this.prgPushPromo = JsonUtil.getJsonIntField(jsonObj, "PrgPushPromo");
		this.desPushPromo = JsonUtil.getJsonStringField(jsonObj, "DesPushPromo");
		this.urlHtmlPushPromo = JsonUtil.getJsonStringField(jsonObj, "UrlHtmlPushPromo");
	}
}
