/*
 * Builds the Collection History preferences page and keeps its widgets, a set of boolean state
 * fields and the stored settings in step. The constructor seeds the fields from the settings
 * singleton. createControls builds the widgets, gives listener objects a reference to this panel,
 * and ends with prepareLayout, which reloads everything from the settings. getOptions reports the
 * first invalid state as a SearchOptions message. onShow writes the fields and widget values back
 * to the settings only when getOptions returns null. The space sentence is rebuilt from the size
 * on disk of the history directory.
 */
package t3.utils.gui.keystore;

import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.pmw.tinylog.Logger;

import t3.history.store.db.pool.HistoryDatabase;
import t3.history.gui.HistoryTab;
import app.utils.DocumentMessages;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.panels.DataSize;
import t3.utils.gui.panels.Period;
import t3.utils.gui.panels.SearchOptions;
import t3.utils.gui.panels.SearchablePanel;
import t3.utils.gui.panels.SizeUnit;
import t3.utils.gui.panels.PeriodUnit;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.settings.AiSettingsChecker;

public class CollectionHistoryPanel extends SearchablePanel
{
    Button enableCheck;
    Button purgeAgeCheck;
    Button purgeSizeCheck;
    Combo ageCountCombo;
    Spinner sizeSpinner;
    Combo sizeUnitCombo;
    Combo ageUnitCombo;
    private StyledText sizeText;
    
    private Composite sizeComposite;
    private Composite optionsComposite;
    
    /**
     * Current state of the master switch on the page. Unlike previousEnabled, it follows the
     * setters and prepareLayout, and onShow saves it.
     */
    private boolean historyEnabled;

    /** initial enabled state, for detecting whether it has been changed on this page */
    private boolean previousEnabled;

    /**
     * Package-visible purge flags. Within this class they change only in the constructor and in
     * prepareLayout, and onShow saves whatever they hold.
     */
    boolean purgeByAge;
    boolean purgeBySize;
    private boolean recordDeletion;
    private boolean recordUpdate;
    private Label ageHintLabel;
    private Label sizeHintLabel;
    /**
     * Item lists for the count combo: "1" to "30" for days and "1" to "12" for months. A combo
     * index i therefore stands for the count i + 1.
     */
    final String[] dayValues = IntStream.rangeClosed( 1, 30 ).mapToObj( Integer::toString ).toArray( String[]::new );
    final String[] monthValues = IntStream.rangeClosed( 1, 12 ).mapToObj( Integer::toString ).toArray( String[]::new );
    Button updateCheck;
    Button deleteCheck;

    /**
     * Reads the settings before any widget exists. previousEnabled keeps this first enabled value
     * for hasEnabledChangedTo, while prepareLayout later reloads the other fields from the
     * settings.
     */
    public CollectionHistoryPanel( final Composite comp ) {
        super( comp );
        this.historyEnabled = AiSettingsChecker.getInstance().isCollectionHistoryEnabled();
        this.recordDeletion = AiSettingsChecker.getInstance().isRecordDeletion();
        this.recordUpdate = AiSettingsChecker.getInstance().isRecordUpdate();
        this.previousEnabled = AiSettingsChecker.getInstance().isCollectionHistoryEnabled();
        this.purgeByAge = AiSettingsChecker.getInstance().isPurgeByAge();
        this.purgeBySize = AiSettingsChecker.getInstance().isPurgeBySize();
    }

    @Override public void createControls( final Composite parent ) {
        createScrolledArea( parent, GridLayoutBuilder.create()
            .margins( 25, 0 ).spacing( 0, 15 ).build() 
        );
        
        /**
         * Page section properties:
         * Enable/Disable Collection History checkbox, etc. 
         */
        final Composite historyControl = new Composite( contentComposite, SWT.NONE );
        historyControl.setLayout( GridLayoutBuilder.create()
            .spacing( 0, 5 ).extendedMargins( 5, 5, 5, 10 ).build()
        );
        historyControl.setLayoutData( GridDataBuilder.fill().grab( true, false ).build() );
        
        // Each addEntry supplier creates one widget and returns its text paired with that widget.
        // Later lines read widgets made inside these suppliers, such as purgeAgeCheck at the age
        // combos, so each supplier must already have run by then.
        addEntry( () -> {
            enableCheck = new Button( historyControl, SWT.CHECK );
            final String label = "Enable Collection History";
            enableCheck.setText( label );
            // This initial tick comes from the constructor's value, and prepareLayout sets it
            // again from the settings at the end of createControls.
            enableCheck.setSelection( historyEnabled );
            enableCheck.addSelectionListener( new EnableHistoryListener( this ) );
            return new Pair<>( label, enableCheck );
        });
        
        final Composite historyComposite = new Composite( historyControl, SWT.NONE );
        historyComposite.setLayout( GridLayoutBuilder.create().extendedMargins( 20, 5, 5, 5 ).build() );
        historyComposite.setLayoutData( GridDataBuilder.fill().grab( true, true ).build() );
        addEntry( () -> {
            final Label comment = new Label( historyComposite, SWT.WRAP );
            comment.setLayoutData( GridDataBuilder.fill().grab( true, true ).build() );
            final String label = "Collection History allows you to restore documents that you have "
                + "updated or deleted using the Studio 3T user interface. You cannot restore documents "
                + "that you have updated or deleted using scripts.";
            comment.setText( label );
            comment.setFont( JFaceResources.getFontRegistry().getItalic( JFaceResources.DEFAULT_FONT ) );
            return new Pair<>( label, comment );
        });
                
        SwtUtils.addSeparator( contentComposite );
        
        // The options group and its two checkboxes are built directly rather than through
        // addEntry, so no text and widget pair is returned for them.
        optionsComposite = new Composite( historyControl, SWT.NONE );
        optionsComposite.setLayout( GridLayoutBuilder.create().extendedMargins( 0, 0, 0, 0 ).build() );
        final Label optionsLabel = new Label( optionsComposite, SWT.WRAP );
        optionsLabel.setText( "Collection History options" );
        
        deleteCheck = new Button( optionsComposite, SWT.CHECK );
        deleteCheck.setLayoutData( GridDataBuilder.defaults().align( SWT.FILL, SWT.FILL ).grab( true, false ).build() );
        deleteCheck.setText( "Record document deletion" );
        deleteCheck.setSelection( recordDeletion );
        deleteCheck.addSelectionListener( new RecordDeletionListener( this ) );
        
        updateCheck = new Button( optionsComposite, SWT.CHECK );
        updateCheck.setLayoutData( GridDataBuilder.defaults().align( SWT.FILL, SWT.FILL ).grab( true, false ).build() );
        updateCheck.setText( "Record document update" );
        updateCheck.setSelection( recordUpdate );
        updateCheck.addSelectionListener( new RecordUpdateListener( this ) );
        
        // The record options are enabled only while the master box is ticked. setHistoryEnabled,
        // both record setters and prepareLayout apply the same rule again.
        SwtUtils.setEnabledRecursive( optionsComposite, enableCheck.getSelection() );
        
        /**
         * Collection History space and purge options sections
         */        
        final Composite spaceComposite = new Composite( contentComposite, SWT.NONE );
        spaceComposite.setLayout( GridLayoutBuilder.create().spacing( 0, 10 )
            .extendedMargins( 5, 5, 10, 5 ).build() );
        spaceComposite.setLayoutData( GridDataBuilder.fill().grab( true, false ).build() );

        // -- Space section
        addEntry( () -> {
            final Label usage = new Label( spaceComposite, SWT.NONE );
            final String label = "Collection History space";
            usage.setText( label );
            usage.setFont( JFaceResources.getFontRegistry().getBold( JFaceResources.DEFAULT_FONT ) );
            return new Pair<>( label, usage );
        });
        addEntry( () -> {
            sizeText = new StyledText( spaceComposite, SWT.WRAP );
            sizeText.setLeftMargin( 2 );
            sizeText.setLayoutData( GridDataBuilder.fill().grab( true, false ).build() );
            sizeText.setBackground( spaceComposite.getBackground() );
            // Fills sizeText at once with the measured directory size. The whole sentence is
            // returned as the entry's text, so sizeText must be assigned before this call.
            final String label = showSpaceUsage( computeHistorySize() );
            return new Pair<>( label, sizeText );
        });
        
        // -- Purge Items section
        // -- -- Checkbox entry
        addEntry( () -> {
            purgeAgeCheck = new Button( spaceComposite, SWT.CHECK );
            purgeAgeCheck.setLayoutData( GridDataBuilder.fill().indent( 0, 10 ).build() );
            final String label1 = "Purge Collection History items older than:";
            purgeAgeCheck.setText( label1 );
            purgeAgeCheck.setSelection( AiSettingsChecker.getInstance().isPurgeByAge() );
            purgeAgeCheck.addSelectionListener( new PurgeByAgeListener( this ) );
            return new Pair<>( label1, purgeAgeCheck );
        });
        // -- -- Combobox entry
        final Composite ageComposite = new Composite( spaceComposite, SWT.NONE );
        ageComposite.setLayout( GridLayoutBuilder.create().numColumns( 2 ).equalWidth( true )
            .margins( 20, 0 ).spacing( 5, 0 ).build() );
        ageComposite.setLayoutData( GridDataBuilder.fill().grab( true, false ).build() );

        final Composite ageCombos = new Composite( ageComposite, SWT.NONE );
        ageCombos.setLayout( GridLayoutBuilder.create().numColumns( 2 ).equalWidth( true )
            .spacing( 5, 0 ).build() );
        ageCombos.setLayoutData( GridDataBuilder.fill().grab( true, false ).build() );
        
        ageCountCombo = new Combo( ageCombos, SWT.READ_ONLY );
        ageCountCombo.setLayoutData( GridDataBuilder.fill().grab( true, false ).build() );
        // Here the combos are enabled only if the purge box is both enabled and ticked.
        // prepareLayout later resets them using the tick alone.
        ageCountCombo.setEnabled( (purgeAgeCheck.getEnabled()) && (purgeAgeCheck.getSelection()) );
        ageUnitCombo = new Combo( ageCombos, SWT.READ_ONLY ); 
        ageUnitCombo.setLayoutData( GridDataBuilder.fill().grab( true, false ).build() );
        // DAY comes first, so index 0 is days, which is the choice prepareLayout falls back to
        // when the stored age cannot be parsed.
        ageUnitCombo.setItems( new String[] { PeriodUnit.DAY.getValue(), PeriodUnit.MONTH.getValue() } 
        );
        ageUnitCombo.setEnabled( (purgeAgeCheck.getEnabled()) && (purgeAgeCheck.getSelection()) );
        ageUnitCombo.addSelectionListener( new AgeLimitsListener( this ) );
        ageHintLabel = new Label( ageComposite, SWT.NONE );
        
        addEntry( () -> {
            purgeSizeCheck = new Button( spaceComposite, SWT.CHECK );
            final String label2 = "Purge old items so Collection History never uses more than:";
            purgeSizeCheck.setText( label2 );
            purgeSizeCheck.setSelection( AiSettingsChecker.getInstance().isPurgeBySize() );
            purgeSizeCheck.addSelectionListener( new PurgeBySizeListener( this ) );
            return new Pair<>( label2, purgeSizeCheck );
        });
        
        sizeComposite = new Composite( spaceComposite, SWT.NONE );
        sizeComposite.setLayout( GridLayoutBuilder.create().numColumns( 2 ).equalWidth( true )
            .margins( 20, 0 ).spacing( 5, 0 ).build() );
        sizeComposite.setLayoutData( GridDataBuilder.fill().grab( true, false ).build() );
        
        final Composite capacityCombos = new Composite( sizeComposite, SWT.NONE );
        capacityCombos.setLayout( GridLayoutBuilder.create().numColumns( 2 ).equalWidth( true )
            .spacing( 5, 0 ).build() );
        capacityCombos.setLayoutData( GridDataBuilder.fill().grab( true, false ).build() );
        
        sizeSpinner = new Spinner( capacityCombos, SWT.BORDER );
        sizeSpinner.setLayoutData( GridDataBuilder.fill().align( SWT.FILL, SWT.CENTER ).grab( true, false ).build() );
        // Reject typed digits that would push the value above the spinner's maximum
        sizeSpinner.addListener( SWT.Verify, e -> {
            if ( !StringUtils.isBlank( sizeSpinner.getText() ) && Character.isDigit( e.character ) )
            {
                // Builds the value the spinner would hold and compares it with the current
                // maximum. For example, text "10" with a maximum of 50 and the key '0' gives 100 >
                // 50, so the key is rejected. Blank text and non-digit keys are not checked here.
                final int newValue = Integer.parseInt( sizeSpinner.getText() + e.text );
                if ( newValue > sizeSpinner.getMaximum() ) { 
                    e.doit = false;
                }
            }
        });
        sizeSpinner.setEnabled( (purgeSizeCheck.getEnabled() ) && ( purgeSizeCheck.getSelection() ) );
        sizeUnitCombo = new Combo( capacityCombos, SWT.READ_ONLY );
        sizeUnitCombo.setLayoutData( GridDataBuilder.fill().grab( true, false ).build() );
        // MB comes first, so index 0 is megabytes, which is prepareLayout's fallback unit.
        sizeUnitCombo.setItems( new String[] { SizeUnit.MB.getValue(), SizeUnit.GB.getValue() } );        
        sizeUnitCombo.setEnabled( (purgeSizeCheck.getEnabled() ) && ( purgeSizeCheck.getSelection() ) );
        sizeUnitCombo.addSelectionListener( new SizeUnitListener( this ) );

        sizeHintLabel = new Label( sizeComposite, SWT.NONE );
        
        // – Clear Items button
        addEntry( () -> {
            final Button clearButton = new Button( spaceComposite, SWT.NONE );
            final String clearLabel = "Clear all Collection History items";
            clearButton.setText( clearLabel );
            clearButton.setEnabled( true );
            clearButton.addSelectionListener( new ClearHistoryListener( this, clearButton ) );
            return new Pair<>( clearLabel, clearButton );
        });
        
        // Both calls run only after every widget exists. prepareLayout dereferences all widget
        // fields and overwrites the initial selections with the stored settings.
        updateScrollContent();
        prepareLayout();
    }

    /**
     * Switching the master box also ticks or unticks both record options, so enabling always
     * starts with both kinds of recording on. Enabling creates the history directory at once.
     * Disabling only shows a warning when history tabs are open and leaves those tabs open here.
     */
    final void setHistoryEnabled( final boolean e ) {
        this.historyEnabled  = e;
        SwtUtils.setEnabledRecursive( optionsComposite, historyEnabled );
        deleteCheck.setSelection( historyEnabled );
        updateCheck.setSelection( historyEnabled );
        recordUpdate = historyEnabled;
        recordDeletion = historyEnabled;
        if ( historyEnabled ) {
            ensureDirectory();
        } else {
            if ( !HistoryTab.getOpenTabs().isEmpty() ) {
                MessageDialogs.showWarning( Display.getCurrent().getActiveShell(), 
                    "Disable Collection History",
                    "After saving the Preferences all opened Collection History tabs will be closed." 
                );
            }
        }
    }

    /**
     * If the update option and the deletion option are now both off, this turns the master box and
     * historyEnabled off and disables the options group. This stops the page keeping history
     * enabled with nothing to record.
     */
    final void setRecordUpdate( final boolean e ) {
        this.recordUpdate = e;
        if ( !recordUpdate && !recordDeletion ) {
            enableCheck.setSelection( false );
            historyEnabled = false;
            SwtUtils.setEnabledRecursive( optionsComposite, false );
        }
    }

    /**
     * Same rule as setRecordUpdate, applied when the deletion option changes.
     */
    final void setRecordDelete( final boolean e ) {
        this.recordDeletion = e;
        if ( !recordUpdate && !recordDeletion ) {
            enableCheck.setSelection( false );
            historyEnabled = false;
            SwtUtils.setEnabledRecursive( optionsComposite, false );
        }
    }

    /**
     * Checks missing capture first and the size limit second, and returns a message with a no-op
     * action for the first problem found. Otherwise it returns the superclass result. onShow
     * treats only a null result as valid.
     */
    @Override public SearchOptions getOptions() {
        if ( isCaptureMissing() ) { 
            return new SearchOptions( "Collection History",
                "Please finish data capture setup.\n" +
                "Neither Capture document deletion nor Capture document update were chosen.",
                () -> {} 
            );
        }
        
        if ( isSizeLimitInvalid() ) {
            return new SearchOptions( "Collection History",
                "Size limitation setting for files wasn't set correctly",
                () -> {} 
            );
        }
        
        return super.getOptions();
    }

    /**
     * Applies only while purge-by-size is ticked, and then blank text or zero is invalid. For
     * example, ticked with "0" is invalid, while unticked with "0" passes.
     */
    private boolean isSizeLimitInvalid() {
        return   ( purgeSizeCheck.getSelection() ) && 
                ( StringUtils.isBlank( sizeSpinner.getText() ) || 
                Integer.parseInt( sizeSpinner.getText() ) == 0 );
    }

    /**
     * True when history is on but neither deletions nor updates are recorded.
     */
    private boolean isCaptureMissing() {
        return ( historyEnabled ) && ( !recordDeletion ) && ( !recordUpdate );
    }

    /**
     * Persists the page. If validation passes, the five flags go to the settings first. Next the
     * age is saved as a formatted Period. The size is saved as a formatted DataSize, but only when
     * the spinner text is not blank. Unrecognised unit text falls back to DAY or MB.
     */
    @Override public void onShow() {
        if ( getOptions() != null ) { return; }
        
        AiSettingsChecker.getInstance().setCollectionHistoryEnabled( historyEnabled );
        AiSettingsChecker.getInstance().setPurgeByAge( purgeByAge );
        AiSettingsChecker.getInstance().setPurgeBySize( purgeBySize );
        AiSettingsChecker.getInstance().setRecordUpdate( recordUpdate );
        AiSettingsChecker.getInstance().setRecordDeletion( recordDeletion );
        
        // For example, a count of "3" with the unit combo showing PeriodUnit.MONTH's value gives a
        // Period of 3 months.
        final Period p = new Period( Integer.parseInt( ageCountCombo.getText() ), 
            PeriodUnit.fromString( ageUnitCombo.getText() ).orElse( PeriodUnit.DAY )
        );
        AiSettingsChecker.getInstance().setPurgeAge( Period.format( p ) );
        
        if ( !StringUtils.isBlank( sizeSpinner.getText() ) ) {
            final DataSize ds = new DataSize( Integer.parseInt( sizeSpinner.getText() ),
                SizeUnit.fromString( sizeUnitCombo.getText() ).orElse( SizeUnit.MB )
            );
            AiSettingsChecker.getInstance().setPurgeSize( DataSize.format( ds ) );
        }
    }

    /**
     * True only when the master switch differs from its value at construction and now equals
     * state. For example, if it started off and is now on, then true gives true and false gives
     * false. If it is unchanged, both give false.
     */
    public boolean hasEnabledChangedTo( final boolean state ) {
        return ( historyEnabled != previousEnabled ) && ( historyEnabled == state );
    }

    /**
     * Null input falls back to "0B" and is logged. Spaces are removed, so an input of "12 MB"
     * becomes "12MB". The bold range starts right after the fixed prefix and covers exactly that
     * size text. The full sentence is returned for use as entry text.
     */
    final String showSpaceUsage( final String newUsage ) {
        String space;
        if ( newUsage == null ) {
            space = "0B";
            Logger.error("Unexpected behavior: CollectionHistorySize string is null");
        } else {
            space = newUsage;
        }
        space = space.replaceAll( " ", "" );
        final String base = "Collection History items currently use ";
        final String description = base + space + " of your local storage. " +
            "To save space, Studio 3T can apply the rules below to your Collection History items.";
        final StyleRange boldValue = new StyleRange();
        boldValue.start = base.length();
        boldValue.length = space.length();
        boldValue.fontStyle = SWT.BOLD;
        sizeText.setText( description );
        sizeText.setStyleRange( boldValue );
        return description;
    }

    /**
     * Sums the sizes of all files under the history directory recursively, or uses 0 if the
     * directory does not exist, and formats the byte count as text for showSpaceUsage.
     */
    final String computeHistorySize() {
        long folderSize = 0;
        if ( Files.exists( HistoryDatabase.HISTORY_DIR ) ) {
            folderSize = FileUtils.sizeOfDirectory( HistoryDatabase.HISTORY_DIR.toFile() );
        }
        return DocumentMessages.formatByteCount( folderSize );
    }

    /**
     * Creates the directory along with any missing parents. A failure is only logged, so enabling
     * history still goes ahead.
     */
    private void ensureDirectory() {
        if ( !Files.exists( HistoryDatabase.HISTORY_DIR ) ) {
            try {
                Files.createDirectories( HistoryDatabase.HISTORY_DIR );
            } catch ( final IOException e ) { 
                Logger.error( e );
            }
        }
    }

    /**
     * Sets the spinner maximum, step and hint for the chosen unit: MB allows up to 1000 in steps
     * of 50, and GB allows up to 50 in steps of 5. Any other unit text leaves the spinner as it
     * is.
     */
    final void updateSizeLimits() {
        if ( DataSize.isMegabytes( sizeUnitCombo.getText() ) ) {
            sizeSpinner.setMaximum( 1000 );
            sizeSpinner.setIncrement( 50 );
            sizeHintLabel.setText( "(choose a value between 1 - 1000)" );
            sizeComposite.layout( true, true );
        } else if ( DataSize.isGigabytes( sizeUnitCombo.getText() ) ) {
            sizeSpinner.setMaximum( 50 );
            sizeSpinner.setIncrement( 5 );
            sizeHintLabel.setText( "(choose a value between 1 - 50)" );
        }
    }

    /**
     * Keeps the chosen count across a unit switch by using its index: i is the current count minus
     * one, or 0 when the combo is blank. When switching to months, a count above 12 resets to 1.
     * For example, 20 days gives i = 19, which is 12 or more, so index 0 ("1") is selected. Days
     * need no such check, because the largest month count, 12, maps to index 11, which is well
     * within 30.
     */
    final void updateAgeLimits() {
        int i = 0;
        if ( !StringUtils.isBlank( ageCountCombo.getText() ) ) {
            i = Integer.parseInt( ageCountCombo.getText() ) - 1;
        }
        
        if ( Period.isDay( ageUnitCombo.getText() ) ) {
            ageCountCombo.setItems( dayValues );
            ageCountCombo.select( i );
            ageHintLabel.setText( "(choose a value between 1 - 30)" );
            
        } else if ( Period.isMonth( ageUnitCombo.getText() ) ) {
            ageCountCombo.setItems( monthValues );            
            if ( i < monthValues.length ) {
                ageCountCombo.select( i );
            } else {
                ageCountCombo.select( 0 );
            }
            ageHintLabel.setText( "(choose a value between 1 - 12)" );
        }
    }

    /**
     * Reloads every widget and state field from the settings singleton, discarding unsaved edits,
     * and reset simply calls this. Here the combos and spinner are enabled from the tick alone.
     */
    @Override protected void prepareLayout() {
        enableCheck.setSelection( AiSettingsChecker.getInstance().isCollectionHistoryEnabled() );
        historyEnabled = enableCheck.getSelection();
        recordDeletion = AiSettingsChecker.getInstance().isRecordDeletion();
        recordUpdate = AiSettingsChecker.getInstance().isRecordUpdate();
        deleteCheck.setSelection( recordDeletion );
        updateCheck.setSelection( recordUpdate );
        SwtUtils.setEnabledRecursive( optionsComposite, historyEnabled );
        purgeAgeCheck.setSelection( AiSettingsChecker.getInstance().isPurgeByAge() );
        purgeByAge = purgeAgeCheck.getSelection();
        ageCountCombo.setEnabled( purgeAgeCheck.getSelection() );
        ageUnitCombo.setEnabled( purgeAgeCheck.getSelection() );
        purgeSizeCheck.setSelection( AiSettingsChecker.getInstance().isPurgeBySize() );
        purgeBySize = purgeSizeCheck.getSelection();
        sizeSpinner.setEnabled( purgeSizeCheck.getSelection() );
        sizeUnitCombo.setEnabled( purgeSizeCheck.getSelection() );

        // A stored age that cannot be parsed falls back to 1 day. On first use the count list is
        // still empty, so select(0) does nothing, i becomes 0, and updateAgeLimits then fills in
        // the days and selects "1". When the age does parse, the unit is set first so that the
        // count list matches before the count index is selected.
        final Period p = Period.parse( AiSettingsChecker.getInstance().getPurgeAge() );
        if ( p != null ) {
            ageUnitCombo.setText( p.getUnit().getValue() );
            updateAgeLimits();
            ageCountCombo.select( p.getCount() - 1 );
        } else {
            ageCountCombo.select( 0 );
            ageUnitCombo.select( 0 );
            updateAgeLimits();
        }
        
        final DataSize ds = DataSize.parse( AiSettingsChecker.getInstance().getPurgeSize() );
        
        // The limits are applied before setSelection because Spinner clamps the selection to its
        // maximum. For example, a stored 800 MB would otherwise be cut to Spinner's default
        // maximum of 100.
        if ( ds != null ) {
            sizeUnitCombo.setText( ds.getUnit().getValue() );
            updateSizeLimits();
            sizeSpinner.setSelection( (int) ds.getAmount() );
        } else {
            sizeUnitCombo.select( 0 );
            sizeSpinner.setSelection( 0 );
            updateSizeLimits();
        }
    }

    @Override public void reset() { prepareLayout(); }
}
