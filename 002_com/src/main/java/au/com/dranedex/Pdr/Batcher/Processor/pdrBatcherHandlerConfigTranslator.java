package au.com.dranedex.Pdr.Batcher.Processor;

/**
 * Settings of a batcher thread that translates each file before it sends it. The translation chain
 * is described in pdrBatcher.properties.
 */
public class pdrBatcherHandlerConfigTranslator extends pdrBatcherHandlerConfig {
	/**
	 * Set only when the translation is not blank, after resolveConfig has checked and trimmed it.
	 */
	public String TranslationSpec;
}
