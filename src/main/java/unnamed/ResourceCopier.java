package unnamed;

/** The same copier under the name TransPlaySubActivity and TransActionMarkActivity use. */
public class ResourceCopier extends AssetCopier {
}
