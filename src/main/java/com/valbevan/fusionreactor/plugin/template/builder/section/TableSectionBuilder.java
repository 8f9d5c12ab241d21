package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

/**
 * Fills a table section of a page.
 */
public class TableSectionBuilder {
	private final TableSection section;

	public TableSectionBuilder( TableSection section ) {
		this.section = section;
	}

	public RowBuilder addRow() {
		return addRow( null );
	}

	/** Appends a row with this id and returns its builder. */
	public RowBuilder addRow( String id ) {
		RowBuilder row = new RowBuilder( id );
		section.addRowToTable( row.getRow() );
		return row;
	}

	public ButtonControl addTopButton( String id, String label, String url ) {
		ButtonControl button = new ButtonControl( id, label, url );
		section.list( "topControls" ).add( button );
		return button;
	}

	public TableSection getSection() {
		return section;
	}

	/** Shown when the table has no rows. */
	public void setEmptyMessage( String message ) {
		section.set( "emptyMessage", message );
	}

	/** Column headers and their relative widths. */
	public void setHeaders( String[] headers, double[] widths ) {
		section.set( "headers", headers );
		section.set( "widths", widths );
	}

	public void setTableFooter( Row footer ) {
		section.set( "footer", footer );
	}
}
