/*
 * ActiveAndroid row for the Message table, keyed by an indexed prgMessaggio, storing desOggetto
 * and desCorpo text, creation and last-change timestamps as raw strings, integer type codes for
 * sender and recipient, a read flag and a prgParent value. Apart from getDatCreazShort, which
 * reformats datCreaz for display, every method only reads or writes a single column.
 */
package it.telvevia.user.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@Table(name = "Message")
public class Message extends Model {

	@Column(index=true)
	private Integer prgMessaggio;
    @Column
    private String desOggetto;    
    @Column
    private String desCorpo;
	@Column
	private String datCreaz;
	@Column
	private String datLastMod;
	@Column
	private Integer flgMessageType;
	@Column
	private Integer flgSenderType;
	@Column
	private Integer prgSender;
	@Column
	private Integer flgRecipientType;
	@Column
	private Integer prgRecipient;
    /**
     * Primitive boolean, so a new Message reads as false until setBlnRead(true) runs; unlike the
     * Integer columns it can never be null.
     */
    @Column
    private boolean blnRead;
	@Column
	private Integer prgContattoCreaz;
	@Column
	private Integer prgContattoLastMod;
	@Column
	private Integer prgParent;
	
	public Message() {
	}
	
	
	public boolean isBlnRead() {
		return blnRead;
	}


	public void setBlnRead(boolean blnRead) {
		this.blnRead = blnRead;
	}


	public String getDatCreaz() {
		return datCreaz;
	}
	
	/**
	 * Expects the full pattern of date, a literal T, time and three fraction digits after a dot,
	 * and shortens it to day/month/year. A value without the milliseconds part fails the pattern
	 * and is returned as stored rather than shortened.
	 */
	public String getDatCreazShort() {
		String formattedDate = "";
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(datCreaz);
			// Fresh SimpleDateFormat instances are built on each call, so no formatter state is
			// shared between calls or threads.
			formattedDate = new SimpleDateFormat("dd/MM/yyyy").format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			// On a ParseException the raw stored string is returned, so callers may receive either
			// format.
			formattedDate = datCreaz;
		}
		return formattedDate;
	}
	
	public void setDatCreaz(String datCreaz) {
		this.datCreaz = datCreaz;
	}

	public String getDatLastMod() {
		return datLastMod;
	}

	public void setDatLastMod(String datLastMod) {
		this.datLastMod = datLastMod;
	}

	public String getDesCorpo() {
		return desCorpo;
	}

	public void setDesCorpo(String desCorpo) {
		this.desCorpo = desCorpo;
	}

	public String getDesOggetto() {
		return desOggetto;
	}


	public void setDesOggetto(String desOggetto) {
		this.desOggetto = desOggetto;
	}


	public Integer getFlgMessageType() {
		return flgMessageType;
	}

	public void setFlgMessageType(Integer flgMessageType) {
		this.flgMessageType = flgMessageType;
	}

	public Integer getFlgRecipientType() {
		return flgRecipientType;
	}

	public void setFlgRecipientType(Integer flgRecipientType) {
		this.flgRecipientType = flgRecipientType;
	}

	public Integer getFlgSenderType() {
		return flgSenderType;
	}

	public void setFlgSenderType(Integer flgSenderType) {
		this.flgSenderType = flgSenderType;
	}

	public Integer getPrgContattoCreaz() {
		return prgContattoCreaz;
	}

	public void setPrgContattoCreaz(Integer prgContattoCreaz) {
		this.prgContattoCreaz = prgContattoCreaz;
	}

	public Integer getPrgContattoLastMod() {
		return prgContattoLastMod;
	}

	public void setPrgContattoLastMod(Integer prgContattoLastMod) {
		this.prgContattoLastMod = prgContattoLastMod;
	}

	public Integer getPrgMessaggio() {
		return prgMessaggio;
	}

	public void setPrgMessaggio(Integer prgMessaggio) {
		this.prgMessaggio = prgMessaggio;
	}

	public Integer getPrgParent() {
		return prgParent;
	}

	public void setPrgParent(Integer prgParent) {
		this.prgParent = prgParent;
	}

	public Integer getPrgRecipient() {
		return prgRecipient;
	}

	public void setPrgRecipient(Integer prgRecipient) {
		this.prgRecipient = prgRecipient;
	}

	public Integer getPrgSender() {
		return prgSender;
	}

	public void setPrgSender(Integer prgSender) {
		this.prgSender = prgSender;
	}
	
}
