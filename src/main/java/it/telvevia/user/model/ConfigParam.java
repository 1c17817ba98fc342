/*
 * ActiveAndroid record for the ConfigParam table that pairs an indexed Integer key,
 * PrgSysParametro, with one String value; both columns take their field names, and the accessors
 * only read and write them.
 */
package it.telvevia.user.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ConfigParam")
public class ConfigParam extends Model {

	@Column(index = true)
	private Integer PrgSysParametro;
	@Column
	private String ValueSysParametro;
	
	public Integer getPrgSysParametro() {
		return PrgSysParametro;
	}
	public void setPrgSysParametro(Integer prgSysParametro) {
		PrgSysParametro = prgSysParametro;
	}
	public String getValueSysParametro() {
		return ValueSysParametro;
	}
	public void setValueSysParametro(String valueSysParametro) {
		ValueSysParametro = valueSysParametro;
	}
	

}
