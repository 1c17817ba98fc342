/*
 * ActiveAndroid row for the CreditCardData table holding one Data string per indexed PrgCard
 * value; the accessors only read and write these two columns.
 */
package it.telvevia.user.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "CreditCardData")
public class CreditCardData extends Model {

	@Column(index=true)
	private Integer PrgCard;
	@Column
	private String Data;
	
	
	public Integer getPrgCard() {
		return PrgCard;
	}
	public void setPrgCard(Integer prgCard) {
		PrgCard = prgCard;
	}
	public String getData() {
		return Data;
	}
	public void setData(String data) {
		Data = data;
	}
	
	
	
}
