package app.query.masking;

import java.util.List;

/**
 * Supplies a masker and counts masked fields across attributes.
 */
public interface MaskerSource {

	Masker masker();

	int countMasked(List attributes);
}
