/*
 * ActiveAndroid row for the MerchantType table mapping an indexed PrgTipoAzienda code to
 * DesTipoAzienda text; Merchant.getTipoAzienda finds rows here by that code.
 */
package it.telvevia.user.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "MerchantType")
public class MerchantType extends Model {

	@Column(index=true)
	private Integer PrgTipoAzienda;
	@Column
	private String DesTipoAzienda;
	
	public MerchantType() {}

	public Integer getPrgTipoAzienda() {
		return PrgTipoAzienda;
	}

	public void setPrgTipoAzienda(Integer prgTipoAzienda) {
		PrgTipoAzienda = prgTipoAzienda;
	}

	public String getDesTipoAzienda() {
		return DesTipoAzienda;
	}

	public void setDesTipoAzienda(String desTipoAzienda) {
		DesTipoAzienda = desTipoAzienda;
	}
	
	/**
	 * Uppercases with the default locale; DesTipoAzienda must be non-null or this throws.
	 */
	@Override
	public String toString() {
		return DesTipoAzienda.toUpperCase();
	}

	
}
