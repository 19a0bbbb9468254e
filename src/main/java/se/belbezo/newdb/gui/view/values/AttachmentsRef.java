package se.belbezo.newdb.gui.view.values;

import java.util.List;

/**
 * The pucko ref for the attachment field.
 */
class AttachmentsRef extends PuckoRef {

	/**
	 * Passes the attachment ids unchanged to PuckoRef.
	 */
	public AttachmentsRef(List<Integer> refs) {
		super(refs);
	}

}
