package au.com.dorrodor.Common.DataVault;

/**
 * The part of the ECS task metadata that the AWS provider reads.
 */
class AWSContainerMeta {
    /**
     * Spelled exactly as the ECS task metadata key, capitals included.
     */
    String AvailabilityZone;
}
