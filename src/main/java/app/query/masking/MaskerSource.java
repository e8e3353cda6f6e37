/*
 * Pairs a Masker with a count of masked fields in attributes.
 */
package app.query.masking;

import java.util.List;

import t3.utils.document.DocumentAttribute;

public interface MaskerSource {

	Masker masker();

	int countMasked(List<DocumentAttribute> attributes);
}
