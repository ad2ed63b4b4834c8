/*
 * FileProvider subclass that adds no behaviour; everything is inherited from FileProvider.
 */
package com.galravia.videoediter;

import androidx.core.content.FileProvider;

@SuppressWarnings("unused")
public class GenericFileProvider extends FileProvider {

}
