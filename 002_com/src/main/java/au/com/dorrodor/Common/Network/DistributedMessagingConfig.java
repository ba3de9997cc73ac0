package au.com.dorrodor.Common.Network;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;

/**
 * Maps this class to the element name "Messaging" when read with XStream.
 */
@XStreamAlias("Messaging")
public class DistributedMessagingConfig {
	/** Name of messaging cluster */
	public String ClusterName;
	/** Name of hazelcast configuration file */
	public String ConfigFile;

	/**
	 * Both fields stay null unless a caller or the deserialiser sets them.
	 */
	public DistributedMessagingConfig() {
		setDefaultValues();
	}

	private void setDefaultValues() {

	}

	/**
	 * This method is only provided for serialisation with the empty constructor
	 * above. It is ignored for any other purpose.
	 */
	protected Object readResolve() throws ObjectStreamException {
		// Applies the same defaults after XStream deserialisation, which does not run the
		// constructor.
		setDefaultValues();
		return this;
	}
}
