/*
 * ActiveAndroid row for the InvitedFriends table, keyed by an indexed InviteId, holding Name,
 * FamilyName, FacebookID, DesTel, DesEmailInvitato, a float ValCreditiDare and DataInvito as a raw
 * string. Accessors copy values in and out unchanged, except setBlnIsTelveviaUser, which turns an
 * int flag into the boxed Boolean column.
 */
package it.telvevia.user.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "InvitedFriends")
public class InvitedFriends extends Model {

    @Column(index = true)
    private Integer InviteId;

	@Column
	private String Name;
	@Column
	private String FamilyName;
	@Column
	private Integer FacebookID;
	/**
	 * Boxed Boolean: stays null until setBlnIsTelveviaUser is called.
	 */
	@Column
	private Boolean BlnIsTelveviaUser;	
	@Column
	private String DesTel;	
    @Column
    private String DesEmailInvitato;
	/**
	 * Primitive float, so it reads 0.0 until setValCreditiDare runs, unlike the boxed columns,
	 * which stay null.
	 */
	@Column
    private float ValCreditiDare;
	@Column
	private String DataInvito;
	
	
	
	
	public void setInviteId(Integer InviteId) {
		this.InviteId = InviteId;
	}


	public Integer getInviteId() {
		return InviteId;
	}


	public void setName(String Name) {
		this.Name = Name;
	}


	public String getName() {
		return Name;
	}


	public void setFamilyName(String FamilyName) {
		this.FamilyName = FamilyName;
	}


	public String getFamilyName() {
		return FamilyName;
	}


	public void setFacebookID(Integer FacebookID) {
		this.FacebookID = FacebookID;
	}


	public Integer getFacebookID() {
		return FacebookID;
	}


	/**
	 * Any nonzero int maps to true and only 0 maps to false, so 1 and -1 both store true; no
	 * setter here returns the field to null.
	 */
	public void setBlnIsTelveviaUser(int BlnIsTelveviaUser) {
		this.BlnIsTelveviaUser = BlnIsTelveviaUser != 0;
	}


	public Boolean getBlnIsTelveviaUser() {
		return BlnIsTelveviaUser;
	}


	public void setDesTel(String DesTel) {
		this.DesTel = DesTel;
	}


	public String getDesTel() {
		return DesTel;
	}


	public void setDesEmailInvitato(String DesEmailInvitato) {
		this.DesEmailInvitato = DesEmailInvitato;
	}


	public String getDesEmailInvitato() {
		return DesEmailInvitato;
	}


	public void setValCreditiDare(float ValCreditiDare) {
		this.ValCreditiDare = ValCreditiDare;
	}


	public float getValCreditiDare() {
		return ValCreditiDare;
	}


	public void setDataInvito(String DataInvito) {
		this.DataInvito = DataInvito;
	}


	public String getDataInvito() {
		return DataInvito;
	}
	
}
