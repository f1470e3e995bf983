/*
 * Returns the first schema entry of an FXSConfig whose id equals the given id, scanning in list
 * order, or null if none matches.
 */
package de.braravel.bmu.rule.config.schema.fxs;

import java.util.Iterator;

public class FXSConfigHelper {

	public static FXSSCHEMATYPE getSchemaByID(FXSConfig fxsConfig, long id) {

		FXSSCHEMATYPE fxsSchema;

		for (Iterator<FXSSCHEMATYPE> it = fxsConfig.getFXSSchema().iterator(); it.hasNext();) {

			fxsSchema = it.next();

			if (fxsSchema.getId() == id) {

				return fxsSchema;
			}
		}

		return null;
	}
}
