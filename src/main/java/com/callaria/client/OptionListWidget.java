/*
 * Builds the scrollable rows of one customize tab from the option categories it is given, turning
 * each option into a cycle button, slider or text field. The widgets are seeded from
 * PendingWorldRules.currentRules(). Every widget callback goes through park, which reads the
 * current rules again, applies one change and stores the result as the new pending payload, so
 * edits made in different rows add up. rebuild clears and refills every row and keeps the scroll
 * position, and the structure checklist's header button calls it after flipping the static expand
 * flag. The checklist stores each structure's role in two string lists, as plain ids or ids
 * prefixed with "-".
 */
package com.callaria.client;

import com.callaria.Routes;
import com.callaria.config.ConfigOptions;
import com.callaria.config.WorldRules;
import com.callaria.gen2.SettlementScanner;
import com.callaria.network.SubmitNuzlockeSetupPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * The scrollable body of one customize tab. Boolean, int and enum fields sit two to a row; text fields take a row of
 * their own with the label on the left. Edits are parked in {@link PendingWorldRules}.
 */
public final class OptionListWidget extends ContainerObjectSelectionList<OptionListWidget.Row> {

    /**
     * The item height passed to the list; controls are 20 tall, so each row leaves a few pixels of
     * space between them.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Two controls plus a 10-pixel gap fill one row exactly: 150 + 10 + 150 = 310, the ROW_WIDTH.
     */
    private static final int CONTROL_WIDTH = 150;
    /** Full row width. */
    private static final int ROW_WIDTH = 310;

    /**
     * Read once from the parent screen when the list is built; whether it is empty decides which
     * checklist form is shown.
     */
    private final List<StructureCatalog.Entry> structures;
    private final Minecraft client;
    /**
     * Lang key of the gray intro line that rebuild places first in every layout.
     */
    private final String hintKey;
    /**
     * An immutable copy whose order is the order the category sections appear in.
     */
    private final List<String> categories;
    /** Whether the city structure checklist is expanded; it starts collapsed. */
    private static boolean structuresExpanded;
    /** The key audit runs once per session. */
    private static boolean langAudited;

    /** Whether the field is the city structure checklist. */
    private static boolean isStructureChecklist(String field) {
        // rebuild sends this one option to the checklist builder instead of making it an ordinary
        // widget.
        return field.equals("route_city_structure_tags");
    }

    /**
     * The second role list; only the role buttons read and write it, always together with the city
     * list.
     */
    private static final String LANDMARK_FIELD = "route_landmark_structure_tags";


    /**
     * The list starts with zero height and y; the tab's doLayout gives it its real rectangle
     * later, and rebuild runs last because it needs client, structures and categories set.
     */
    public OptionListWidget(Minecraft client, Screen parent, String hintKey, List<String> categories) {
        super(client, ROW_WIDTH, 0, 0, ROW_HEIGHT);
        this.client = client;
        structures = StructureCatalog.of(parent);
        this.hintKey = hintKey;
        // List.copyOf also means later changes to the caller's list cannot reorder or add tab
        // sections.
        this.categories = List.copyOf(categories);
        rebuild();
    }

    /**
     * Logs every option label, tooltip, enum value and category that has no lang entry. A missing key makes the screen
     * show the raw key instead of text.
     */
    private static void auditLangKeys() {
        // The flag is static, so across every tab and list only the first rebuild audits; later
        // rebuilds return here.
        if (langAudited) {
            return;
        }
        langAudited = true;
        Language lang = Language.getInstance();
        List<String> missing = new ArrayList<>();
        Set<String> categories = new LinkedHashSet<>();
        for (ConfigOptions.Option o : ConfigOptions.all()) {
            // Options hidden from tabs get no row, so they are not checked, and their category
            // counts only if a visible option shares it.
            if (o.source().hiddenFromTabs().contains(o.name())) {
                continue;
            }
            // The linked set removes repeated categories but keeps first-seen order, so each
            // category key is checked and reported once.
            categories.add(o.category());
            String labelKey = "screen.routes.option." + o.name();
            if (!lang.has(labelKey)) {
                missing.add(labelKey);
            }
            if (!lang.has(labelKey + ".tooltip")) {
                missing.add(labelKey + ".tooltip");
            }
            if (o.kind() == ConfigOptions.Kind.ENUM) {
                // Enum keys are the label key, a dot and the lowercased constant name; a constant
                // FOO_BAR on option x gives screen.routes.option.x.foo_bar, the same form
                // enumButton shows.
                for (Object constant : o.field().getType().getEnumConstants()) {
                    String key = labelKey + "." + ((Enum<?>) constant).name().toLowerCase(Locale.ROOT);
                    if (!lang.has(key)) {
                        missing.add(key);
                    }
                }
            }
        }
        for (String category : categories) {
            String key = "screen.routes.category." + category;
            if (!lang.has(key)) {
                missing.add(key);
            }
        }
        // All missing keys go into a single warning that gives their count and the joined list.
        if (!missing.isEmpty()) {
            Routes.LOGGER.warn(
                    "[Routes] faltan {} clave(s) de lang en la pantalla de creacion de mundo; se ve la clave cruda en vez del texto: {}",
                    missing.size(), String.join(", ", missing));
        }
    }

    private void rebuild() {
        auditLangKeys();
        // clearEntries discards the rows, so the offset is saved first and restored once the new
        // rows exist, keeping the view in place when the checklist expands or collapses.
        double scroll = getScrollAmount();
        clearEntries();
        // The intro hint is the first row, above every category header.
        addEntry(Row.label(client.font, Component.translatable(hintKey).withStyle(ChatFormatting.GRAY)));
        for (String category : categories) {
            addEntry(Row.label(client.font, Component.translatable("screen.routes.category." + category)
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)));
            // Walk the options; full-width ones close a pending half-width one and then take a whole line.
            List<AbstractWidget> half = new ArrayList<>(2);
            // Row order follows byCategory's option order within each category.
            for (ConfigOptions.Option o : ConfigOptions.byCategory(category)) {
                // The pending half-width control is flushed first so it closes its own row instead
                // of being placed after the checklist.
                if (isStructureChecklist(o.name())) {
                    flush(half);
                    addStructureChecklist(client, o);
                    continue;
                }
                // Matched by exact name before the kind test, so this option gets the material
                // cycle button whatever its kind.
                if (o.name().equals("path_block_material")) {
                    flush(half);
                    addEntry(Row.labeled(client.font,
                            Component.translatable("screen.routes.option." + o.name()),
                            materialSelector(o)));
                    continue;
                }
                // These kinds take typed text: FLOAT is typed and parsed in createWidget rather
                // than set with a slider.
                boolean textual = o.kind() == ConfigOptions.Kind.STRING
                        || o.kind() == ConfigOptions.Kind.STRING_LIST
                        || o.kind() == ConfigOptions.Kind.FLOAT;
                if (textual) {
                    flush(half);
                    addEntry(Row.labeled(client.font,
                            Component.translatable("screen.routes.option." + o.name()),
                            createWidget(client, o)));
                    continue;
                }
                // Boolean, int and enum controls pair up; with three booleans and then a string,
                // the first two share a row, the third is flushed alone, and the string takes the
                // next row.
                half.add(createWidget(client, o));
                if (half.size() == 2) {
                    flush(half);
                }
            }
            // An odd control left at the end of a category gets its own row so it never joins the
            // next category's first row.
            flush(half);
        }
        setScrollAmount(scroll);
    }

    /**
     * The row gets its own copy because the caller reuses and clears this list; an empty list adds
     * no row.
     */
    private void flush(List<AbstractWidget> half) {
        if (!half.isEmpty()) {
            addEntry(Row.widgets(List.copyOf(half)));
            half.clear();
        }
    }

    /**
     * A fixed width keeps rows at two controls plus the gap no matter how wide the tab is.
     */
    @Override
    public int getRowWidth() {
        return ROW_WIDTH;
    }

    private AbstractWidget createWidget(Minecraft client, ConfigOptions.Option o) {
        // Initial values come from any parked edits, else the live config; the callbacks do not
        // use this snapshot but read the rules again through park.
        WorldRules current = PendingWorldRules.currentRules();
        String labelKey = "screen.routes.option." + o.name();
        Component label = Component.translatable(labelKey);
        AbstractWidget control = switch (o.kind()) {
            case BOOLEAN -> CycleButton.onOffBuilder(current.bool(o.name()))
                    .create(0, 0, CONTROL_WIDTH, 20, label, (b, v) -> park(r -> r.with(o.name(), v.booleanValue())));
            case INT -> intSlider(o, labelKey, current);
            case ENUM -> enumButton(o, labelKey, label, current);
            // The responder fires on each keystroke, so every intermediate text is parked.
            case STRING -> textField(client, current.str(o.name()), s -> park(r -> r.with(o.name(), s)));
            // The list is shown comma-joined and splitList turns the edited text back into
            // entries.
            case STRING_LIST -> textField(client, String.join(", ", current.strList(o.name())),
                    s -> park(r -> r.withStrings(o.name(), splitList(s))));
            // The text is trimmed before parsing, so "0.5 " parks 0.5, while "-" or "abc" throws
            // and nothing is parked.
            case FLOAT -> textField(client, String.valueOf(current.floatVal(o.name())), s -> {
                try {
                    float v = Float.parseFloat(s.trim());
                    park(r -> r.with(o.name(), v));
                } catch (NumberFormatException ignored) {
                    // mid-typing; the last good value stays parked
                }
            });
        };
        // The tooltip key is the same label key plus ".tooltip" that the audit checks.
        control.setTooltip(Tooltip.create(Component.translatable(labelKey + ".tooltip")));
        return control;
    }

    private IntSlider intSlider(ConfigOptions.Option o, String labelKey, WorldRules current) {
        // The option's bounds are narrowed to int for the slider.
        int min = (int) o.min();
        int max = (int) o.max();
        // The stored value is clamped into range: with min 0 and max 10, a stored 15 starts at 10
        // and -3 at 0; nothing is parked until the slider moves.
        int initial = Math.max(min, Math.min(max, current.intVal(o.name())));
        // The callback needs the slider it belongs to, which only exists after construction; the
        // one-slot array holds it, and ref[0] is read only when the callback runs, after the
        // assignment.
        IntSlider[] ref = new IntSlider[1];
        ref[0] = new IntSlider(0, 0, CONTROL_WIDTH, 20, labelKey, min, max, initial,
                () -> park(r -> r.with(o.name(), ref[0].getIntValue())));
        return ref[0];
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private AbstractWidget enumButton(ConfigOptions.Option o, String labelKey, Component label, WorldRules current) {
        // The enum type is only known at run time through reflection, hence the raw builder;
        // labels use the same lowercased keys as the audit.
        CycleButton.Builder builder = CycleButton.builder(v ->
                Component.translatable(labelKey + "." + ((Enum<?>) v).name().toLowerCase(Locale.ROOT)));
        // The value list is the field's enum constants, the start value is parsed from the stored
        // string, and changes park the constant's own name, not the lowercased form.
        return builder.withValues((Object[]) o.field().getType().getEnumConstants())
                .withInitialValue(o.parseEnum(current.str(o.name())))
                .create(0, 0, CONTROL_WIDTH, 20, label, (b, v) -> park(r -> r.with(o.name(), ((Enum<?>) v).name())));
    }

    /**
     * The road material selector: a cycle button over the listed materials, plus a leading entry for a stored value
     * that is not listed. The stored field stays the plain id string either way.
     */
    private AbstractWidget materialSelector(ConfigOptions.Option o) {
        // The stored id may be null or blank; both are handled below.
        String current = PendingWorldRules.currentRules().str(o.name());
        List<String> ids = new ArrayList<>();
        Map<String, String> labelById = new HashMap<>();
        // Each pair is display name then block id; ids keep the table's order.
        for (String[] pair : ROAD_MATERIALS) {
            ids.add(pair[1]);
            labelById.put(pair[1], pair[0]);
        }
        // An unlisted stored id goes to the front with its raw id as label, so "minecraft:sand"
        // stays selected and reads "minecraft:sand".
        if (current != null && !current.isBlank() && !ids.contains(current)) {
            ids.add(0, current);
            labelById.put(current, current);
        }
        // A null or blank stored value shows the first listed entry, but the stored field keeps
        // its value until the button is cycled.
        String initial = current != null && ids.contains(current) ? current : ids.get(0);
        // Unknown ids fall back to showing the id itself.
        CycleButton<String> btn = CycleButton.<String>builder(id -> Component.literal(labelById.getOrDefault(id, id)))
                .withValues(ids).withInitialValue(initial)
                .create(0, 0, CONTROL_WIDTH, 20, Component.empty(),
                        (b, v) -> park(r -> r.with(o.name(), v)));
        // This button skips createWidget, so its tooltip is attached here with the same key form.
        btn.setTooltip(Tooltip.create(
                Component.translatable("screen.routes.option." + o.name() + ".tooltip")));
        return btn;
    }

    /** Road materials offered by the selector (display name, block id). */
    private static final String[][] ROAD_MATERIALS = {
            {"Random (per route)", "random"},
            {"Dirt Path", "minecraft:dirt_path"},
            {"Cobblestone", "minecraft:cobblestone"},
            {"Mossy Cobblestone", "minecraft:mossy_cobblestone"},
            {"Gravel", "minecraft:gravel"},
            {"Stone Bricks", "minecraft:stone_bricks"},
            {"Polished Andesite", "minecraft:polished_andesite"},
            {"Packed Mud", "minecraft:packed_mud"},
            {"Coarse Dirt", "minecraft:coarse_dirt"}
    };

    /**
     * The conventional city set, shown when the structure catalog is empty, so there is always something to click.
     */
    private static final String[][] CITY_STRUCTURES = {
            {"Villages", "minecraft:village", "Vanilla Minecraft villages."},
            {"BCA Villages", "bca:villages", "Towns added by the Better Cobblemon Adventure (BCA) mod/datapack. Only appear if BCA is installed."},
            {"Gimmi Towers", "cobblemon:gimmi_tower", "Gimmighoul Towers from Cobblemon."},
            {"Cobblemon Ruins", "cobblemon:ruin", "Cobblemon's ruins: arches, henges, crypts, deserted towers and town centers."},
            {"Fishing Boats", "cobblemon:fishing_boat", "Cobblemon's fishing boats moored offshore."},
            {"Shipwreck Coves", "cobblemon:shipwreck_cove", "Cobblemon's shipwreck coves."},
            {"Pillager Outposts", "minecraft:pillager_outpost", "Vanilla pillager outpost towers."},
            {"Desert Pyramids", "minecraft:desert_pyramid", "Vanilla desert temples."},
            {"Jungle Pyramids", "minecraft:jungle_pyramid", "Vanilla jungle temples."},
            {"Swamp Huts", "minecraft:swamp_hut", "Vanilla witch huts."},
            {"Igloos", "minecraft:igloo", "Vanilla igloos."},
            {"Woodland Mansions", "minecraft:woodland_mansion", "Vanilla woodland mansions."},
            {"Trail Ruins", "minecraft:trail_ruins", "Vanilla buried trail ruins."},
            {"Ruined Portals", "minecraft:ruined_portal", "Vanilla overworld ruined portals."},
    };

    /**
     * The collapsible city checklist: a header row toggles the list. While expanded it shows the catalog's structures,
     * or the conventional set as On/Off toggles when the catalog is empty.
     */
    private void addStructureChecklist(Minecraft client, ConfigOptions.Option o) {
        // The header row is added in both states, so collapsing leaves only this full-width
        // button.
        addEntry(Row.widgets(List.of(new SectionHeader(o.name()))));
        if (!structuresExpanded) {
            return;
        }
        // A non-empty catalog gets the three-way role buttons; otherwise the fixed table below is
        // used.
        if (!structures.isEmpty()) {
            addLiveStructureChecklist(client, o);
            return;
        }
        List<AbstractWidget> half = new ArrayList<>(2);
        for (String[] choice : CITY_STRUCTURES) {
            // autoOn is false, so a fallback toggle starts on only when its id is in the list.
            half.add(structureToggle(o.name(), choice[0], choice[1], choice.length > 2 ? choice[2] : null, false));
            if (half.size() == 2) {
                flush(half);
            }
        }
        flush(half);
    }

    /**
     * The live checklist: every catalog structure as a three-way role cycle, grouped by namespace, with the
     * non-settlements of a group under an "other" label. Selected ids missing from the catalog follow as On/Off toggles.
     */
    private void addLiveStructureChecklist(Minecraft client, ConfigOptions.Option o) {
        // Read once and used only for the unknown-id scan below.
        List<String> selected = PendingWorldRules.currentRules().strList(o.name());
        List<AbstractWidget> half = new ArrayList<>(2);
        // group holds the namespace of the section being filled; a namespace that shows up again
        // after another one gets a second header.
        String group = null;
        boolean groupHasLandmarks = false;
        for (StructureCatalog.Entry e : structures) {
            if (!e.namespace().equals(group)) {
                flush(half);
                group = e.namespace();
                groupHasLandmarks = false;
                addEntry(Row.label(client.font, Component.literal(sourceName(group))
                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)));
            }
            // The "other" label is added once per group, before its first non-settlement entry,
            // and any later settlement in that group sits under it.
            if (!e.settlement() && !groupHasLandmarks) {
                flush(half);
                addEntry(Row.label(client.font, Component.translatable("screen.routes.structures.other")
                        .withStyle(ChatFormatting.DARK_GRAY)));
                groupHasLandmarks = true;
            }
            half.add(structureRole(o.name(), e));
            if (half.size() == 2) {
                flush(half);
            }
        }
        flush(half);
        // selected ids that are not in the catalog are still shown
        List<String> unknown = new ArrayList<>();
        for (String id : selected) {
            // "-" entries are exclusions, not selections, so they never count as unknown ids.
            if (id.startsWith("-")) {
                continue;
            }
            // A linear search of the catalog for each selected id.
            boolean known = false;
            for (StructureCatalog.Entry e : structures) {
                if (e.id().equals(id)) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                unknown.add(id);
            }
        }
        if (unknown.isEmpty()) {
            return;
        }
        // The unmatched label appears only when at least one unknown id exists.
        addEntry(Row.label(client.font,
                Component.translatable("screen.routes.structures.unmatched").withStyle(ChatFormatting.DARK_GRAY)));
        for (String id : unknown) {
            // The raw id serves as both label and id; turning it off removes the id and records
            // "-" plus the id.
            half.add(structureToggle(o.name(), id, id, null, false));
            if (half.size() == 2) {
                flush(half);
            }
        }
        // Closes an odd last toggle into its own row.
        flush(half);
    }

    /** "cobblemon" reads as "Cobblemon"; mod ids with underscores read with spaces; no namespace reads as "Other". */
    private static String sourceName(String namespace) {
        // Only the first character is capitalized: "better_towns" reads "Better towns".
        if (namespace == null || namespace.isEmpty()) {
            return "Other";
        }
        String pretty = namespace.replace('_', ' ');
        return Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1);
    }

    /** One structure under the dual role: settlement, landmark, or neither, cyclable like any other option. */
    private AbstractWidget structureRole(String townField, StructureCatalog.Entry e) {
        WorldRules rules = PendingWorldRules.currentRules();
        List<String> towns = rules.strList(townField);
        List<String> landmarks = rules.strList(LANDMARK_FIELD);
        String id = e.id();
        SettlementScanner.StructureRole current;
        // An explicit id wins first; otherwise the catalog default applies unless excluded. With
        // e.settlement() true, "-x" in the city list and "x" in the landmark list, the result is
        // LANDMARK.
        if (towns.contains(id) || e.settlement() && !towns.contains("-" + id)) {
            current = SettlementScanner.StructureRole.SETTLEMENT;
        } else if (landmarks.contains(id) || e.landmark() && !landmarks.contains("-" + id)) {
            current = SettlementScanner.StructureRole.LANDMARK;
        } else {
            current = SettlementScanner.StructureRole.NONE;
        }
        CycleButton<SettlementScanner.StructureRole> w = CycleButton.<SettlementScanner.StructureRole>builder(OptionListWidget::roleText)
                .withValues(SettlementScanner.StructureRole.values())
                .withInitialValue(current)
                .create(0, 0, CONTROL_WIDTH, 20, Component.literal(e.label()), (b, role) -> {
                    WorldRules now = PendingWorldRules.currentRules();
                    List<String> newTowns = new ArrayList<>(now.strList(townField));
                    List<String> newLandmarks = new ArrayList<>(now.strList(LANDMARK_FIELD));
                    // Earlier entries for this id are taken out of both lists before the new role
                    // is written.
                    newTowns.remove(id);
                    newTowns.remove("-" + id);
                    newLandmarks.remove(id);
                    newLandmarks.remove("-" + id);
                    // Settlement writes the id to the city list; landmark excludes it from cities
                    // and adds it to landmarks; none excludes it from both, overriding the catalog
                    // defaults the start state reads.
                    switch (role) {
                        case SETTLEMENT -> newTowns.add(id);
                        case LANDMARK -> {
                            newTowns.add("-" + id);
                            newLandmarks.add(id);
                        }
                        case NONE -> {
                            newTowns.add("-" + id);
                            newLandmarks.add("-" + id);
                        }
                    }
                    // Both lists go into a single parked change.
                    park(r -> r.withStrings(townField, newTowns).withStrings(LANDMARK_FIELD, newLandmarks));
                });
        // The tooltip shows the structure id, since the button text shows the label.
        w.setTooltip(Tooltip.create(Component.literal(id)));
        return w;
    }

    private static Component roleText(SettlementScanner.StructureRole role) {
        return switch (role) {
            case SETTLEMENT -> Component.translatable("screen.routes.structures.role.settlement")
                    .withStyle(ChatFormatting.GOLD);
            case LANDMARK -> Component.translatable("screen.routes.structures.role.landmark")
                    .withStyle(ChatFormatting.AQUA);
            case NONE -> Component.translatable("screen.routes.structures.role.none")
                    .withStyle(ChatFormatting.DARK_GRAY);
        };
    }

    /** An On/Off button for one fixed structure; turning it off records the exclusion. */
    private AbstractWidget structureToggle(String field, String label, String tagId, String tooltip, boolean autoOn) {
        List<String> current = PendingWorldRules.currentRules().strList(field);
        // On when listed, or when autoOn is set and no exclusion is recorded; every call here
        // passes false.
        boolean on = current.contains(tagId) || autoOn && !current.contains("-" + tagId);
        CycleButton<Boolean> w = CycleButton.onOffBuilder(on)
                .create(0, 0, CONTROL_WIDTH, 20, Component.literal(label), (b, v) -> {
                    List<String> list = new ArrayList<>(PendingWorldRules.currentRules().strList(field));
                    // Any exclusion is removed first; on adds the id if absent, off removes it and
                    // records "-" plus the id.
                    list.remove("-" + tagId);
                    if (v) {
                        if (!list.contains(tagId)) {
                            list.add(tagId);
                        }
                    } else {
                        list.remove(tagId);
                        list.add("-" + tagId);
                    }
                    park(r -> r.withStrings(field, list));
                });
        if (tooltip != null) {
            w.setTooltip(Tooltip.create(Component.literal(tooltip)));
        }
        return w;
    }

    /** Clickable header for a collapsible checklist section; the message flips with the state. */
    private final class SectionHeader extends Button {
        /**
         * The option whose list size the header shows.
         */
        private final String field;

        private SectionHeader(String field) {
            super(0, 0, ROW_WIDTH, 20, Component.empty(),
                    b -> OptionListWidget.structuresExpanded = !OptionListWidget.structuresExpanded,
                    DEFAULT_NARRATION);
            this.field = field;
        }

        @Override
        public void onPress() {
            // super.onPress runs the toggle first, so rebuild sees the new state; reversing them
            // would rebuild with the old one.
            super.onPress();
            rebuild();
        }

        @Override
        protected void renderWidget(GuiGraphics ctx, int mouseX, int mouseY, float delta) {
            // This is the raw list size, so exclusion entries count too: ["a", "-b"] gives 2.
            int selected = PendingWorldRules.currentRules().strList(field).size();
            // The message is set on every frame, so it follows the current state and count without
            // a rebuild.
            setMessage(Component.translatable(
                    OptionListWidget.structuresExpanded
                            ? "screen.routes.structures.expanded" : "screen.routes.structures.collapsed",
                    Component.translatable("screen.routes.option." + field), selected));
            super.renderWidget(ctx, mouseX, mouseY, delta);
        }
    }

    private static EditBox textField(Minecraft client, String initial, Consumer<String> onChange) {
        EditBox f = new EditBox(client.font, 0, 0, CONTROL_WIDTH, 20, Component.empty());
        // The limit is set before the value, so setValue cuts longer text, and the responder is
        // attached last so the initial fill parks nothing.
        f.setMaxLength(512);
        f.setValue(initial);
        f.setResponder(onChange);
        return f;
    }

    private static List<String> splitList(String raw) {
        List<String> out = new ArrayList<>();
        // Blank parts are dropped: " a, ,b ," yields ["a", "b"].
        for (String part : raw.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                out.add(trimmed);
            }
        }
        return out;
    }

    private static void park(UnaryOperator<WorldRules> change) {
        // Each edit wraps the whole changed rule set in a new payload that replaces the pending
        // one.
        PendingWorldRules.set(SubmitNuzlockeSetupPayload.of(change.apply(PendingWorldRules.currentRules()), true));
    }

    /** One list row: an optional text label on the left and controls laid out side by side on the right. */
    public static final class Row extends ContainerObjectSelectionList.Entry<Row> {
        /**
         * Null for widget-only rows, which never draw text.
         */
        private final Font textRenderer;
        private final Component label;
        private final List<AbstractWidget> widgets;

        private Row(Font textRenderer, Component label, List<AbstractWidget> widgets) {
            this.textRenderer = textRenderer;
            this.label = label;
            this.widgets = widgets;
        }

        static Row label(Font textRenderer, Component label) {
            return new Row(textRenderer, label, List.of());
        }

        static Row labeled(Font textRenderer, Component label, AbstractWidget widget) {
            return new Row(textRenderer, label, List.of(widget));
        }

        static Row widgets(List<AbstractWidget> widgets) {
            return new Row(null, null, widgets);
        }

        /**
         * Clicks and focus go to the controls; label-only rows have none.
         */
        @Override
        public List<? extends GuiEventListener> children() {
            return widgets;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return widgets;
        }

        @Override
        public void render(GuiGraphics ctx, int index, int y, int x, int entryWidth, int entryHeight,
                           int mouseX, int mouseY, boolean hovered, float tickDelta) {
            // A row without controls is a heading and is drawn centered.
            if (widgets.isEmpty()) {
                ctx.drawCenteredString(textRenderer, label, x + entryWidth / 2, y + 6, 0xFFFFFF);
                return;
            }
            if (label != null) {
                // the label on the left, its single control pinned to the right edge of the row
                ctx.drawString(textRenderer, label, x, y + 6, 0xFFFFFF);
                AbstractWidget w = widgets.get(0);
                // The single control sits flush with the right edge, at x + entryWidth - 150.
                w.setPosition(x + entryWidth - CONTROL_WIDTH, y);
                w.render(ctx, mouseX, mouseY, tickDelta);
                return;
            }
            for (int i = 0; i < widgets.size(); i++) {
                AbstractWidget w = widgets.get(i);
                // Controls step by width plus gap: the second one starts at x + 160.
                w.setPosition(x + i * (CONTROL_WIDTH + 10), y);
                w.render(ctx, mouseX, mouseY, tickDelta);
            }
        }
    }
}
