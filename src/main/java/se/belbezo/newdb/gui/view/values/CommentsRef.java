package se.belbezo.newdb.gui.view.values;

import java.util.List;

/**
 * The pucko ref for the comments field.
 */
class CommentsRef extends PuckoRef {

    /**
     * Passes the comment ids unchanged to PuckoRef.
     */
    public CommentsRef(List<Integer> refs) {
        super(refs);
    }

}
