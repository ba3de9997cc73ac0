package au.com.dorrodor.Common.DataVault;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The data vaults of an application, asked in this order for a ${vault:KEY} value.
 */
@XStreamAlias("DataVaults")
public class DataVaultConfig {

    /**
     * Implicit: each DataVault element sits directly under DataVaults, with no wrapping list
     * element.
     */
    @XStreamImplicit(itemFieldName = "DataVault")
    public List<DataVault> Vaults = new ArrayList<>();
}
