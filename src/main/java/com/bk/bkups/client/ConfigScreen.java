package com.bk.bkups.client;

import com.bk.bkups.BkupsMod;
import com.bk.bkups.BkupsModClient;
import com.bk.bkups.ModConfig;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Pantalla de CONFIGURACION para Bkups.
 *
 * Tiene dos pestanas: Basico y Avanzado.
 */
public class ConfigScreen extends Screen {

    // ════════════════════════════════════════════════════════════════════════════
    // Estado de esta pantalla
    // ════════════════════════════════════════════════════════════════════════════

    /** Pantalla a la que volvemos al pulsar Atras */
    private final Screen parent;

    /** true = fuimos abiertos desde dentro del juego (mundo cargado) */
    private final boolean fromInGame;

    /**
     * Pestana actualmente visible.
     * true  = Pestana Avanzado
     * false = Pestana Basico
     */
    private boolean avanzadoTab = false;

    /**
     * Desplazamiento vertical de la pestana Avanzado (en pixeles).
     * 0 = muestra el inicio del contenido.
     * Aumentar este valor desplaza el contenido hacia arriba.
     */
    private int scrollOffset = 0;

    /**
     * Altura total en pixeles del contenido de la pestana Avanzado.
     * Se calcula durante la construccion y se usa para controlar el desplazamiento.
     */
    private int totalContentHeight = 0;

    // ── Dimensiones del panel ─────────────────────────────────────────────────

    private static final int PANEL_W   = 276;
    private static final int PANEL_H   = 264;

    /**
     * Ancho de la columna de la etiqueta (labels a la izquierda de los controles).
     */
    private static final int LABEL_W   = 112;

    // ── Apariencia de los botones de la pestana Avanzado ─────────────────────

    /**
     * Ancho de UNA mitad de un par alineado de botones (p.ej. Visible/Oculto).
     * Usamos ESTE ancho (no CTRL_W) cuando hay dos botones en la misma fila.
     *
     * FORMULA: 2 × CTRL_HALF + GAP(4) = 65 + 65 + 4 = 134 = CTRL_W
     */
    private static final int CTRL_HALF = 65;  // Mitad del ancho de control
    
    /**
     * Ancho COMPLETO de botones simples (uno por fila).
     * Se usa cuando el botón ocupa toda la columna de controles (ctrlX a ctrlX+CTRL_W).
     */
    private static final int CTRL_W    = 134;
    
    /** Altura de cada fila de botón */
    private static final int ROW_H     = 20;
    
    /** Espacio entre filas consecutivas */
    private static final int ROW_GAP   = 2;

    /** Espacio extra entre secciones (para diferenciar visualmente) */
    private static final int DIV_GAP   = 6;

    /**
     * Velocidad de desplazamiento con la rueda del raton.
     * Cada "clic" de rueda mueve el contenido 22px.
     * Aumentar para desplazamiento mas rapido.
     */
    private static final int SCROLL_SPEED = 22;

    // ── Calculados en init() ──────────────────────────────────────────────────

    private int guiLeft, guiTop;

    /**
     * X donde empiezan todos los botones de control (columna derecha del panel).
     * Calculado como: guiLeft + padding(8) + LABEL_W + DIV_GAP(6)
     */
    private int ctrlX;

    /**
     * Y donde empieza el area de contenido (justo debajo del botón de pestanas).
     */
    private int startY;

    /**
     * Y donde TERMINA el area de contenido (justo encima de la barra de botones inferiores).
     * Se usa para:
     *   - Definir el area de recorte (scissor) de las etiquetas.
     *   - Evitar que los botones del Avanzado se creen si estan fuera del area visible.
     */
    private int contentBottom;

    // ── Estado para cancelar (snapshot de valores) ────────────────────────────

    private boolean snapTaken = false;
    private boolean  snap_autoEnabled, snap_reminderEnabled;
    private boolean  snap_hideManual, snap_soundManual, snap_hideAuto, snap_soundAuto;
    private boolean  snap_showProgress, snap_exitEnabled, snap_trashEnabled;
    private int     snap_autoMin, snap_storageLimit, snap_reminderHours,
                    snap_minExitMinutes, snap_trashLimit;
    /** snap_trashType guarda el TIPO de limite de la papelera (cadena) */
    private String   snap_storageType, snap_trashType, snap_compression, snap_backupPath;
    private java.util.List<String> snap_admins; // lista de admins capturada en el snapshot

    // ── Referencias a campos de texto (EditBox) de ambas pestanas ─────────────

    private EditBox autoMinBox;
    private EditBox storageLimitBox;
    private EditBox reminderHoursBox;
    private EditBox exitMinBox;
    private EditBox trashLimitBox;
    private EditBox pathBox;

    /** Campo de texto para anadir un nuevo admin por nombre de usuario */
    private EditBox adminInputBox;

    // ════════════════════════════════════════════════════════════════════════════
    // Constructores
    // ════════════════════════════════════════════════════════════════════════════

    public ConfigScreen(Screen parent) {
        // Without the flag, the screen is treated as opened outside a world.
        this(parent, false);
    }

    /**
     * Constructor completo.
     *
     * @param parent      Pantalla a la que volvemos al pulsar Atras
     * @param fromInGame  true = abierto desde dentro del juego (con mundo cargado)
     */
    public ConfigScreen(Screen parent, boolean fromInGame) {
        super(Component.translatable("text.bkups.config_screen.title"));
        this.parent     = parent;
        this.fromInGame = fromInGame;
    }

    // ════════════════════════════════════════════════════════════════════════════
    // init() — Se llama al abrir y al redimensionar la ventana
    // ════════════════════════════════════════════════════════════════════════════

    @Override
    protected void init() {
        // ── Blur de esta pantalla ─────────────────────────────────────────────
        // Si entramos desde otra pantalla de Bkups que ya tenia el blur guardado (savedBlur >= 0),
        // NO lo sobreescribimos.
        // Si somos la PRIMERA pantalla de Bkups que abre (savedBlur = -1), guardamos el valor
        // actual de Minecraft. En ambos casos ponemos blur en 0.0.
        if (BkupsModClient.savedBlur < 0) {
            // -1 means no Bkups screen has stored the player's blur setting yet. Only the first
            // Bkups screen captures it, so the value saved is never the forced 0.0.
            BkupsModClient.savedBlur = minecraft.options.menuBackgroundBlurriness().get();
        }
        minecraft.options.menuBackgroundBlurriness().set(0.0);

        // Calcular posicion del panel centrado en pantalla
        guiLeft = (width  - PANEL_W) / 2;
        guiTop  = (height - PANEL_H) / 2;

        // X donde empiezan los botones de control en el panel
        ctrlX   = guiLeft + 8 + LABEL_W + DIV_GAP;   // 8 = padding izq

        // Y donde empieza el contenido (debajo de los botones de pestanas)
        startY      = guiTop + 28;

        // Y donde termina el area de contenido (justo encima de los botones inferiores)
        contentBottom = guiTop + PANEL_H - 28;

        // Guardar el estado actual para poder restaurarlo si el usuario cancela.
        // takeSnapshot() solo actua una vez por sesion gracias a "snapTaken".
        takeSnapshot();

        // Limpiar referencias a cajas de texto para que se recreen en esta llamada
        resetBoxRefs();

        // Asegurarse de que scrollOffset no esta fuera de los nuevos limites
        // (La ventana puede haber cambiado de tamano, lo que cambia contentBottom)
        clampScroll();

        // ── Botones de la pestana superior ────────────────────────────────────

        int tabW = (PANEL_W - 12) / 2;   // ancho de cada boton de pestana

        Button bBasico = addRenderableWidget(Button.builder(
            Component.translatable("text.bkups.config_screen.tab_basic"),
            btn -> {
                // Every EditBox is recreated from the ModConfig values. Without this sync, text
                // the user typed but did not commit would be lost by the rebuild.
                syncEditBoxes();   // Guardar lo que el usuario escribio
                avanzadoTab  = false;
                scrollOffset = 0;  // Al cambiar de pestana, resetear el scroll
                rebuildWidgets();
            })
            .bounds(guiLeft + 4, guiTop + 4, tabW, 16).build());
        // The button for the tab being shown is inactive, so clicking it cannot trigger a
        // pointless rebuild.
        bBasico.active = avanzadoTab;   // Desactivado cuando ESTAMOS en esta pestana

        Button bAvanzado = addRenderableWidget(Button.builder(
            Component.translatable("text.bkups.config_screen.tab_advanced"),
            btn -> {
                syncEditBoxes();
                avanzadoTab  = true;
                scrollOffset = 0;  // Resetear scroll al entrar a la pestana
                rebuildWidgets();
            })
            .bounds(guiLeft + 4 + tabW + 4, guiTop + 4, tabW, 16).build());
        bAvanzado.active = !avanzadoTab;

        // ── Construir controles de la pestana activa ──────────────────────────

        if (!avanzadoTab) buildBasicTab();
        else              buildAdvancedTab();

        // Si el contenido encogio (p.ej. se quito un admin), recortar el scroll con la nueva altura y reconstruir
        int builtOffset = scrollOffset;
        clampScroll();
        // totalContentHeight is only known once the tab has been built, so the clamp is repeated
        // here. If it moved the offset, rebuildWidgets() has already run a complete init() with
        // the corrected offset. Returning stops this stale pass from adding a second set of bottom
        // buttons.
        if (scrollOffset != builtOffset) { rebuildWidgets(); return; }

        // ── Botones inferiores — siempre visibles ─────────────────────────────

        int bottomY = guiTop + PANEL_H - 23;   // A 23px del borde inferior del panel
        // bw = 86. The buttons start at +4, +92 and +180 with 2px gaps, so the last one ends at
        // +266 inside the 276px panel.
        int bw = (PANEL_W - 16) / 3;            // Ancho de cada boton inferior

        // RESET: pone todos los valores a sus valores por defecto
        addRenderableWidget(Button.builder(
            Component.translatable("text.bkups.config_screen.reset")
                     .withStyle(s -> s.withColor(0xFF5555)),
            btn -> { resetToDefaults(); rebuildWidgets(); })
            .bounds(guiLeft + 4, bottomY, bw, 18).build());

        // VOLVER: igual que Escape, ver onClose()
        addRenderableWidget(Button.builder(
            Component.translatable("text.bkups.gui.back"),
            btn -> onClose())
            .bounds(guiLeft + 6 + bw, bottomY, bw, 18).build());

        // APLICAR: guarda la configuracion en disco y vuelve
        addRenderableWidget(Button.builder(
            Component.translatable("text.bkups.config_screen.apply")
                     .withStyle(s -> s.withColor(0x55FF55)),
            btn -> {
                // applyAndSave() syncs the boxes before writing, so text typed in the current tab
                // is included in the save.
                applyAndSave();       // Leer valores de las cajas y guardar
                // Misma logica de blur que en el boton VOLVER:
                // si parent es la pantalla de seleccion (sigue siendo el fondo),
                // NO restaurar el blur aun.
                if (!(parent instanceof BackupSelectionScreen) && BkupsModClient.savedBlur >= 0) {
                    minecraft.options.menuBackgroundBlurriness().set(BkupsModClient.savedBlur);
                    BkupsModClient.savedBlur = -1.0;
                }
                minecraft.setScreen(parent);  // Volver al padre
            })
            .bounds(guiLeft + 8 + bw * 2, bottomY, bw, 18).build());
    }

    /** VOLVER o Escape: restaura al estado del snapshot (deshace cambios) y vuelve */
    @Override
    public void onClose() {
        restoreSnapshot();    // Deshacer cambios no guardados
        // Si vinimos del selector de backups (sigue como fondo), no tocamos el blur.
        // En otro caso, restauramos el blur guardado.
        if (!(parent instanceof BackupSelectionScreen) && BkupsModClient.savedBlur >= 0) {
            minecraft.options.menuBackgroundBlurriness().set(BkupsModClient.savedBlur);
            BkupsModClient.savedBlur = -1.0;
        }
        minecraft.setScreen(parent);  // Volver al padre
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Construccion de controles por pestana
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * Construye los botones y cajas de la pestana Basico.
     * No usa desplazamiento porque todo cabe en el area visible.
     */
    private void buildBasicTab() {
        ModConfig c = BkupsMod.config;
        // With no config, no controls are built and totalContentHeight keeps its previous value.
        if (c == null) return;

        int y = startY;

        // ── Toggle: copias automaticas on/off ─────────────────────────────────
        addToggle(y, c.autoEnabled, btn -> {
            syncEditBoxes();
            c.autoEnabled = !c.autoEnabled;
            rebuildWidgets();
        });
        y += ROW_H + ROW_GAP;

        // ── EditBox: intervalo en minutos ──────────────────────────────────────
        autoMinBox = addEdit(y, String.valueOf(c.backupIntervalMinutes), "min");
        y += ROW_H + ROW_GAP + DIV_GAP;

        // ── Boton ciclico: tipo de almacenamiento ──────────────────────────────
        addCycle(y, storageTypeKey(c), btn -> {
            syncEditBoxes();
            // Alternar entre "gb" y "backups"
            c.storageType = c.storageType.equals("gb") ? "backups" : "gb";
            rebuildWidgets();
        });
        y += ROW_H + ROW_GAP;

        // ── EditBox: limite de almacenamiento ──────────────────────────────────
        storageLimitBox = addEdit(y, String.valueOf(c.storageLimit), c.storageType.equals("gb") ? "GB" : "#");
        // No hay mas botones despues de esta caja — termina la pestana Basico
    }

    /**
     * Construye los botones y cajas de la pestana Avanzado.
     *
     * Usa un puntero virtual "ny" (next Y, relativo al inicio del contenido).
     * Cada llamada a addScrollRow() envuelve la creacion del widget para que
     * solo se cree si cae dentro del area visible de scroll.
     *
     * El controlador de desplazamiento es:
     *   void build(int y) — construye el widget en la Y indicada
     */
    private void buildAdvancedTab() {
        ModConfig c = BkupsMod.config;
        if (c == null) return;

        int ny = 0;   // Puntero virtual: empieza en 0 (arriba del contenido)

        // ── Ocultar / Mostrar: copias manuales ────────────────────────────────
        addScrollRow(ny, y -> addSplit(y,
            !c.hideManual,  "text.bkups.visible", "text.bkups.hidden", btn -> {
                syncEditBoxes(); c.hideManual = !c.hideManual; rebuildWidgets(); },
            c.soundManual, "text.bkups.sound",   "text.bkups.mute",   btn -> {
                syncEditBoxes(); c.soundManual = !c.soundManual; rebuildWidgets(); }));
        ny += ROW_H + ROW_GAP;

        // ── Ocultar / Mostrar: copias automaticas ─────────────────────────────
        addScrollRow(ny, y -> addSplit(y,
            !c.hideAuto,  "text.bkups.visible", "text.bkups.hidden", btn -> {
                syncEditBoxes(); c.hideAuto = !c.hideAuto; rebuildWidgets(); },
            c.soundAuto, "text.bkups.sound",   "text.bkups.mute",   btn -> {
                syncEditBoxes(); c.soundAuto = !c.soundAuto; rebuildWidgets(); }));
        ny += ROW_H + ROW_GAP;

        // ── Progreso ──────────────────────────────────────────────────────────
        addScrollRow(ny, y -> addToggle(y, c.showProgress, btn -> {
            syncEditBoxes(); c.showProgress = !c.showProgress; rebuildWidgets(); }));
        ny += ROW_H + ROW_GAP + DIV_GAP;   // Separador extra entre secciones

        // ── Recordatorio de copia ──────────────────────────────────────────────
        addScrollRow(ny, y -> addToggle(y, c.reminderEnabled, btn -> {
            syncEditBoxes(); c.reminderEnabled = !c.reminderEnabled; rebuildWidgets(); }));
        ny += ROW_H + ROW_GAP;

        // The hint string appears as greyed text inside the empty box. It is not appended to the
        // parsed value.
        addScrollEditRow(ny, String.valueOf(c.reminderHours), "h",
            box -> reminderHoursBox = box);
        ny += ROW_H + ROW_GAP + DIV_GAP;

        // ── Salida segura ─────────────────────────────────────────────────────
        addScrollRow(ny, y -> addToggle(y, c.exitEnabled, btn -> {
            syncEditBoxes(); c.exitEnabled = !c.exitEnabled; rebuildWidgets(); }));
        ny += ROW_H + ROW_GAP;

        addScrollEditRow(ny, String.valueOf(c.minExitMinutes), "min",
            box -> exitMinBox = box);
        ny += ROW_H + ROW_GAP + DIV_GAP;

        // ── Papelera de reciclaje ──────────────────────────────────────────────
        // Tres controles:
        //   1. Toggle:           activar o desactivar la papelera
        //   2. Ciclico de MODO:  el usuario elige TIPO de limite (horas / copias / acumuladas)
        //   3. Campo de TEXTO:   el usuario escribe el LIMITE numerico
        addScrollRow(ny, y -> addToggle(y, c.trashEnabled, btn -> {
            syncEditBoxes(); c.trashEnabled = !c.trashEnabled; rebuildWidgets(); }));
        ny += ROW_H + ROW_GAP;

        // Ciclico de MODO: hours → backups → backups_accumulated (al tocar cicla)
        addScrollRow(ny, y -> addCycle(y, trashModeKey(c), btn -> {
            syncEditBoxes();
            // Ciclar: hours → backups → accumulated → hours
            if      (c.trashType.equals("hours"))         c.trashType = "backups";
            else if (c.trashType.equals("backups"))       c.trashType = "backups_accumulated";
            else                                          c.trashType = "hours";
            rebuildWidgets();
        }));
        ny += ROW_H + ROW_GAP;

        // Campo ENTERO: limite de la papelera (horas, copias, o copias acumuladas)
        addScrollEditRow(ny, String.valueOf(c.trashLimit), "#",
            box -> trashLimitBox = box);
        ny += ROW_H + ROW_GAP + DIV_GAP;

        // ── Compresion ────────────────────────────────────────────────────────
        addScrollRow(ny, y -> addCycle(y, comprKey(c), btn -> {
            syncEditBoxes();
            // Alternar entre fast y heavy
            c.compression = c.compression.equals("fast") ? "heavy" : "fast";
            rebuildWidgets();
        }));
        ny += ROW_H + ROW_GAP + DIV_GAP;

        // ── Ruta de backups ───────────────────────────────────────────────────
        addScrollRow(ny, y -> {
            // Campo de texto: ruta de los backups
            EditBox pb = new EditBox(font, ctrlX, y, 88, ROW_H, Component.empty());
            // The path box (88) plus a 2px gap plus the reset button (44) fill CTRL_W exactly: 88
            // + 2 + 44 = 134.
            pb.setMaxLength(256);   // 256 chars — suficiente para rutas largas
            pb.setValue(c.backupPath);
            pb.setHint(Component.literal("path...").withStyle(s -> s.withColor(0x777777)));
            pathBox = pb;
            addRenderableWidget(pb);

            // Boton pequeno a la derecha del campo de texto: restaura la ruta por defecto
            addRenderableWidget(Button.builder(
                Component.translatable("text.bkups.config_screen.path_reset"),
                btn -> { syncEditBoxes(); c.backupPath = "bkups"; rebuildWidgets(); })
                .bounds(ctrlX + CTRL_W - 44, y, 44, ROW_H).build());
        });
        ny += ROW_H + ROW_GAP;

        // ── Seccion ADMINS ──────────────────────────────────────────────────────

        // Separador visual antes de la seccion Admins
        ny += DIV_GAP;

        // Fila de entrada: campo de texto + boton "+" para agregar admin
        // El campo de texto ocupa el espacio completo menos el boton pequeno
        addScrollRow(ny, y -> {
            // Campo de texto para escribir el nombre del admin
            EditBox inputBox = new EditBox(font, ctrlX, y, CTRL_W - 22, ROW_H, Component.empty());
            inputBox.setMaxLength(40);   // Max 40 chars
            inputBox.setHint(Component.translatable("text.bkups.config_screen.admin_hint")
                .withStyle(s -> s.withColor(0x777777)));
            // A new input box is created empty on every init(). Any rebuild therefore clears an
            // admin name that was typed but not added, including a rebuild caused by scrolling.
            adminInputBox = inputBox;
            addRenderableWidget(inputBox);

            // Boton "+" para agregar
            addRenderableWidget(Button.builder(
                Component.literal("+").withStyle(s -> s.withColor(0x55FF55)),
                btn -> {
                    if (adminInputBox == null) return;
                    String newName = adminInputBox.getValue().trim();
                    // Blank names and exact duplicates are ignored. Surrounding spaces are trimmed
                    // first, so " Steve" and "Steve" count as the same name.
                    if (!newName.isEmpty() && !c.admins.contains(newName)) {
                        syncEditBoxes(); c.admins.add(newName);
                        rebuildWidgets();
                    }
                })
                .bounds(ctrlX + CTRL_W - 20, y, 20, ROW_H).build());
        });
        ny += ROW_H + ROW_GAP;

        // Lista de admins actuales con boton "×" para eliminar cada uno
        java.util.List<String> adminsCopy = new java.util.ArrayList<>(c.admins);
        for (String name : adminsCopy) {
            addScrollRow(ny, y -> {
                // Boton estilo etiqueta: muestra el nombre y un × al clic para eliminar
                addRenderableWidget(Button.builder(
                    Component.literal("× " + name)
                             .withStyle(s -> s.withColor(0xFF5555)),
                    btn -> { syncEditBoxes(); c.admins.remove(name); rebuildWidgets(); })
                    .bounds(ctrlX, y, CTRL_W, ROW_H).build());
            });
            ny += ROW_H + ROW_GAP;
        }

        // Si no hay ningun admin agregado, mostrar un texto de ayuda
        if (c.admins.isEmpty()) {
            addScrollRow(ny, y -> {
                Button nb = addRenderableWidget(Button.builder(
                    Component.translatable("text.bkups.config_screen.no_admins"),
                    btn -> {})
                    .bounds(ctrlX, y, CTRL_W, ROW_H).build());
                nb.active = false;   // Solo informativo, no hace nada al clic
            });
            ny += ROW_H + ROW_GAP;
        }

        // Guardar la altura total del contenido para calcular los limites del scroll
        totalContentHeight = ny;
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Helpers de posicionamiento con desplazamiento vertical
    // ════════════════════════════════════════════════════════════════════════════

    
     // Funcion para colocar widgets con desplazamiento vertical.
     // El sistema de desplazamiento funciona asi:
     //   - naturalY es la posicion Y "virtual" del widget (si no hubiera scroll).
     //   - scrollOffset es cuantos pixeles hemos desplazado hacia arriba.
     //   - screenY = startY + naturalY - scrollOffset  (posicion en pantalla).
     //   - Si la fila no cabe entera en el area visible (startY..contentBottom), saltamos
     //     la creacion. Asi los botones no sobresalen por encima del boton de pestanas
     //     ni por debajo de los botones inferiores.
     
    @FunctionalInterface
    private interface RowBuilder { void build(int screenY); }

    /**
     * Crea un widget en la posicion virtual naturalY con el desplazamiento aplicado.
     * Si el widget no quedaria completamente dentro del area visible (startY..contentBottom),
     * se SALTA su creacion en lugar de guardarlo en una posicion oculta.
     */
    private void addScrollRow(int naturalY, RowBuilder builder) {
        int screenY = startY + naturalY - scrollOffset;
        // Solo crear el widget si su banda vertical ([screenY, screenY+ROW_H]) cabe entera en el area visible
        if (screenY < startY || screenY + ROW_H > contentBottom) return;
        builder.build(screenY);
    }

    /** Igual que addScrollRow pero crea un EditBox (campo de texto) */
    private void addScrollEditRow(int naturalY, String value, String hint,
                                   Consumer<EditBox> ref) {
        int screenY = startY + naturalY - scrollOffset;
        if (screenY < startY || screenY + ROW_H > contentBottom) return;
        EditBox box = new EditBox(font, ctrlX, screenY, CTRL_W, ROW_H, Component.empty());
        // With 12 characters, text such as "99999999999" overflows int. parseInt then throws, and
        // the previous value is kept.
        box.setMaxLength(12);
        box.setValue(value);
        box.setHint(Component.literal(hint).withStyle(s -> s.withColor(0x777777)));
        addRenderableWidget(box);
        // A row that is scrolled out of view never creates its box, so its reference stays null.
        // syncEditBoxes() then leaves that config value untouched instead of reading a box that is
        // not shown.
        ref.accept(box);
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Helpers de creacion de controles
    // ════════════════════════════════════════════════════════════════════════════

    /** Crea un boton Si/No (toggle on/off) */
    private void addToggle(int y, boolean on, Button.OnPress press) {
        Component lbl = on
            ? Component.translatable("text.bkups.on").withStyle(s->s.withColor(0x55FF55))
            : Component.translatable("text.bkups.off").withStyle(s->s.withColor(0xFF5555));
        addRenderableWidget(Button.builder(lbl, press).bounds(ctrlX, y, CTRL_W, ROW_H).build());
    }

    /** Crea un boton ciclico (con valor de texto fijo, se cicla al hacer clic) */
    private void addCycle(int y, String valueKey, Button.OnPress press) {
        Component lbl = Component.translatable(valueKey).withStyle(s->s.withColor(0x55FFFF));
        addRenderableWidget(Button.builder(lbl, press).bounds(ctrlX, y, CTRL_W, ROW_H).build());
    }

    /** Crea un campo de texto editable */
    private EditBox addEdit(int y, String value, String hint) {
        EditBox box = new EditBox(font, ctrlX, y, CTRL_W, ROW_H, Component.empty());
        box.setMaxLength(12);
        box.setValue(value);
        box.setHint(Component.literal(hint).withStyle(s->s.withColor(0x777777)));
        addRenderableWidget(box);
        return box;
    }

    /** Crea dos botones lado a lado (mitad y mitad) */
    private void addSplit(int y,
                          boolean v1, String k1on, String k1off, Button.OnPress p1,
                          boolean v2, String k2on, String k2off, Button.OnPress p2) {
        int c1=v1?0x55FF55:0xFF5555, c2=v2?0xFFAA00:0x888888;
        addRenderableWidget(Button.builder(
            Component.translatable(v1?k1on:k1off).withStyle(s->s.withColor(c1)), p1)
            .bounds(ctrlX, y, CTRL_HALF, ROW_H).build());
        addRenderableWidget(Button.builder(
            Component.translatable(v2?k2on:k2off).withStyle(s->s.withColor(c2)), p2)
            .bounds(ctrlX + CTRL_HALF + 4, y, CTRL_HALF, ROW_H).build());
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Helpers de texto de los botones ciclicos
    // ════════════════════════════════════════════════════════════════════════════

    /** Devuelve la clave de traduccion para el tipo de almacenamiento actual */
    private String storageTypeKey(ModConfig c) {
        return c.storageType.equals("gb")
            ? "text.bkups.config_screen.storage_gb"
            : "text.bkups.config_screen.storage_bk";
    }
    

    /**
     * Devuelve la clave del ciclico de tipo de papelera segun el valor actual.
     * Tiene TRES casos, uno para cada tipo posible.
     */
    private String trashModeKey(ModConfig c) {
        if (c.trashType.equals("hours"))
            return "text.bkups.config_screen.trash_hours";
        if (c.trashType.equals("backups"))
            return "text.bkups.config_screen.trash_backups";
        return "text.bkups.config_screen.trash_accumulated";
    }

    /** Devuelve la clave de traduccion para el tipo de compresion */
    private String comprKey(ModConfig c) {
        return c.compression.equals("fast")
            ? "text.bkups.config_screen.compression_fast"
            : "text.bkups.config_screen.compression_heavy";
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Control del desplazamiento vertical
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * Recorta scrollOffset para que se mantenga dentro de los limites validos.
     *
     * LIMITES:
     *   - Nunca menor a 0 (no scrollear hacia arriba mas alla del inicio)
     *   - Nunca mayor a (totalContentHeight - area visible) (no scrollear mas alla del final)
     */
    private void clampScroll() {
        int visibleH  = contentBottom - startY;               // Altura del area visible
        // Worked numbers for the Avanzado tab with no admins. visibleH = PANEL_H - 28 - 28 = 208,
        // and totalContentHeight = 344, so maxScroll = 136. Each admin adds 22.
        int maxScroll = Math.max(0, totalContentHeight - visibleH);  // 0 si todo cabe
        scrollOffset  = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    /**
     * Maneja el movimiento de la rueda del raton para desplazar el contenido
     * de la pestana Avanzado.
     *
     * Cada "clic" de rueda = 1 "notch". Multiplicamos por SCROLL_SPEED para
     * cuantos pixeles movemos de una vez.
     *
     * rebuildWidgets() vuelve a llamar init(), que llama a clampScroll(),
     * asi scrollOffset ya esta correcto para la redistribucion.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Solo procesamos scroll en la pestana Avanzado
        if (!avanzadoTab) return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);

        // Verificar que el raton esta sobre el area de contenido (no sobre botones del header/footer)
        if (mouseX < guiLeft  || mouseX > guiLeft + PANEL_W)
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        // Only the area between the tab bar and the bottom bar scrolls. The wheel over the header
        // or footer is passed on.
        if (mouseY < startY   || mouseY > contentBottom)
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);

        int visibleH  = contentBottom - startY;
        int maxScroll = Math.max(0, totalContentHeight - visibleH);
        // If everything fits, the event passes to the parent handler and the widgets are not
        // rebuilt.
        if (maxScroll <= 0) return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);

        // deltaY > 0 = rueda hacia ARRIBA = ir al INICIO (scrollOffset baja)
        // deltaY < 0 = rueda hacia ABAJO  = ir al FINAL  (scrollOffset sube)
        scrollOffset = Math.max(0, Math.min(maxScroll,
            scrollOffset - (int)(deltaY * SCROLL_SPEED)));

        // Scrolling rebuilds all widgets. Typed numbers are committed first so they survive the
        // recreated boxes.
        syncEditBoxes();
        rebuildWidgets();   // Reposicionar widgets con el nuevo offset
        return true;
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Lectura de EditBoxes (sincronizacion antes de cambiar de pestana)
    // ════════════════════════════════════════════════════════════════════════════

    /** Lee el contenido de cada EditBox activo y lo guarda en el objeto ModConfig */
    private void syncEditBoxes() {
        ModConfig c = BkupsMod.config;
        if (c == null) return;

        // A value that does not parse, or that falls below the minimum, keeps the previous config
        // value. For example, "0" or "abc" leaves backupIntervalMinutes unchanged.
        if (autoMinBox != null) try {
            int v = Integer.parseInt(autoMinBox.getValue());
            if (v >= 1) c.backupIntervalMinutes = v;
        } catch (NumberFormatException ignored) {}

        if (storageLimitBox != null) try {
            int v = Integer.parseInt(storageLimitBox.getValue());
            if (v >= 1) c.storageLimit = v;
        } catch (NumberFormatException ignored) {}

        if (reminderHoursBox != null) try {
            int v = Integer.parseInt(reminderHoursBox.getValue());
            if (v >= 1) c.reminderHours = v;
        } catch (NumberFormatException ignored) {}

        // Unlike the other numeric fields, 0 is accepted here.
        if (exitMinBox != null) try {
            int v = Integer.parseInt(exitMinBox.getValue());
            if (v >= 0) c.minExitMinutes = v;
        } catch (NumberFormatException ignored) {}

        if (trashLimitBox != null) try {
            int v = Integer.parseInt(trashLimitBox.getValue());
            if (v >= 1) c.trashLimit = v;
        } catch (NumberFormatException ignored) {}

        // Campo de la ruta de backups (backupPath): acepta cualquier texto no vacio
        // No sincronizamos adminInputBox aqui — el usuario debe pulsar "+" para confirmar
        if (pathBox != null && !pathBox.getValue().trim().isEmpty())
            c.backupPath = pathBox.getValue().trim();
    }

    /** Pone todas las referencias a EditBox en null para que se recreen limpias */
    private void resetBoxRefs() {
        // This must run before the tab is built. A skipped row must leave a null reference, not a
        // box from the previous init() that is no longer on screen.
        autoMinBox = storageLimitBox = reminderHoursBox = exitMinBox = trashLimitBox = pathBox = null;
        adminInputBox = null;
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Guardar cambios
    // ════════════════════════════════════════════════════════════════════════════

    /** Lee los valores de las cajas y guarda la configuracion en disco */
    private void applyAndSave() {
        syncEditBoxes();
        ModConfig c = BkupsMod.config;
        if (c != null) c.save();
        // After saving, the next init() takes its snapshot from the saved state.
        snapTaken = false;   // Permitir una nueva captura en la proxima sesion
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Snapshot y restauracion (para el boton CANCELAR / VOLVER)
    // ════════════════════════════════════════════════════════════════════════════

    /** Guarda una copia de todos los valores actuales (solo la primera vez) */
    private void takeSnapshot() {
        // snapTaken is set even when the config is null, so later rebuilds do not retry the
        // capture.
        if (snapTaken) return;   // Ya tenemos un snapshot, no sobreescribir
        snapTaken = true;
        ModConfig c = BkupsMod.config;
        if (c == null) return;
        snap_autoEnabled     = c.autoEnabled;
        snap_autoMin         = c.backupIntervalMinutes;
        snap_storageLimit    = c.storageLimit;
        snap_storageType     = c.storageType;
        snap_reminderEnabled = c.reminderEnabled;
        snap_reminderHours   = c.reminderHours;
        snap_hideManual      = c.hideManual;
        snap_soundManual     = c.soundManual;
        snap_hideAuto        = c.hideAuto;
        snap_soundAuto       = c.soundAuto;
        snap_showProgress    = c.showProgress;
        snap_exitEnabled     = c.exitEnabled;
        snap_minExitMinutes  = c.minExitMinutes;
        snap_trashEnabled    = c.trashEnabled;
        snap_trashLimit      = c.trashLimit;
        snap_trashType       = c.trashType;
        snap_compression     = c.compression;
        snap_backupPath      = c.backupPath;
        snap_admins          = new java.util.ArrayList<>(c.admins);
    }

    /** Vuelve a aplicar el snapshot (deshace todos los cambios desde takeSnapshot) */
    private void restoreSnapshot() {
        ModConfig c = BkupsMod.config;
        // This does nothing if no snapshot exists. It clears snapTaken afterwards, so a later
        // init() captures a fresh snapshot.
        if (c == null || !snapTaken) return;
        c.autoEnabled           = snap_autoEnabled;
        c.backupIntervalMinutes = snap_autoMin;
        c.storageLimit          = snap_storageLimit;
        c.storageType           = snap_storageType;
        c.reminderEnabled       = snap_reminderEnabled;
        c.reminderHours         = snap_reminderHours;
        c.hideManual            = snap_hideManual;
        c.soundManual            = snap_soundManual;
        c.hideAuto              = snap_hideAuto;
        c.soundAuto             = snap_soundAuto;
        c.showProgress          = snap_showProgress;
        c.exitEnabled           = snap_exitEnabled;
        c.minExitMinutes        = snap_minExitMinutes;
        c.trashEnabled          = snap_trashEnabled;
        c.trashLimit            = snap_trashLimit;
        c.trashType             = snap_trashType;
        c.compression           = snap_compression;
        c.backupPath            = snap_backupPath;
        // The admins are restored in place with clear() and addAll(), so c.admins stays the same
        // list object.
        if (snap_admins != null) { c.admins.clear(); c.admins.addAll(snap_admins); }
        snapTaken               = false;
    }

    /** Pone todos los valores a sus valores por defecto */
    private void resetToDefaults() {
        ModConfig c = BkupsMod.config;
        if (c == null) return;
        c.autoEnabled           = true;
        c.backupIntervalMinutes = 60;
        c.storageLimit          = 5;
        c.storageType           = "gb";   // Valor por defecto
        c.reminderEnabled       = true;
        c.reminderHours         = 3;
        c.hideManual            = false;
        c.soundManual            = true;
        c.hideAuto              = false;
        c.soundAuto             = true;
        c.showProgress          = true;
        c.exitEnabled           = true;
        c.minExitMinutes        = 30;
        c.trashEnabled          = true;
        c.trashLimit            = 24;
        c.trashType             = "hours";          // Valor por defecto
        c.compression           = "fast";
        c.backupPath            = "bkups";
        // Los admins no se resetean
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Renderizado
    // ════════════════════════════════════════════════════════════════════════════

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {

        // ── Fondo oscuro solo cuando NO hay mundo cargado ─────────────────────
        // Sin mundo llenamos el fondo para tapar la pantalla anterior.
        // Con mundo cargado (level != null) el mundo se ve debajo.
        if (minecraft.level == null) {
            // Without a world loaded, this opaque fill hides the previous screen, because blur is
            // forced to 0.
            g.fill(0, 0, width, height, 0xFF101010);  // fondo oscuro casi-negro
        }

        // ── Fondo del panel y borde exterior ──────────────────────────────────
        g.fill(guiLeft, guiTop, guiLeft+PANEL_W, guiTop+PANEL_H, 0xFF0D0D12);
        g.renderOutline(guiLeft, guiTop, PANEL_W, PANEL_H, 0xFF333333);

        // ── Titulo del panel (centrado, por encima del panel) ─────────────────
        g.drawCenteredString(font, this.title, width/2, guiTop-12, 0xFFFFFF);

        // ── Labels de etiqueta a la izquierda ─────────────────────────────────
        // Estos se dibujan DESPUES del fondo para quedar encima de el.
        // IMPORTANTE: usamos drawString (no drawCenteredString) para que el texto
        // empiece desde la izquierda de (guiLeft+8) y se lea normalmente.
        if (BkupsMod.config != null) {
            // Activar scissor para que las labels NO pinten encima del boton de pestanas
            // ni encima de la barra de botones inferiores (reset/back/apply)
            g.enableScissor(guiLeft + 1, startY, guiLeft + PANEL_W - 8, contentBottom);

            int lx = guiLeft + 8;   // X inicial para las etiquetas (con 8px de padding)

            if (!avanzadoTab) {
                // ── Labels de la pestana Basico (sin desplazamiento) ──────────
                int y = startY;
                // Same rule as the Avanzado tab: these offsets must match the y steps in
                // buildBasicTab(). 22 is one row, and 28 adds the section gap.
                drawLbl(g, lx, y, "text.bkups.config_screen.auto_label");
                y += 22;                                         // fila del toggle
                drawLbl(g, lx, y, "text.bkups.config_screen.interval_label");

                y += 28; drawDiv(g, y - 3);
                drawLbl(g, lx, y, "text.bkups.config_screen.storage_type_label");
                y += 22;
                drawLbl(g, lx, y, "text.bkups.config_screen.limit_label");

            } else {
                // ── Labels de la pestana Avanzado (con desplazamiento) ─────────
                // drawLbl se debe llamar para CADA fila de control, por cada fila
                // que tenga un boton asociado tambien hay una etiqueta.
                int ny = 0;
                // These steps must mirror the ny increments in buildAdvancedTab(). 22 = ROW_H +
                // ROW_GAP and 28 adds DIV_GAP. Section starts fall at 0, 72, 122, 172, 244, 272
                // and 300 in both places. Changing spacing in only one place misaligns the labels.
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.notif_manual_label");
                ny += 22;
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.notif_auto_label");
                ny += 22;
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.progress_label");

                ny += 28; drawScrollDiv(g, ny - 3);
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.reminder_label");
                ny += 22;
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.reminder_hours_label");

                ny += 28; drawScrollDiv(g, ny - 3);
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.exit_label");
                ny += 22;
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.exit_min_label");

                ny += 28; drawScrollDiv(g, ny - 3);
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.trash_label");
                ny += 22;
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.trash_type_label");
                ny += 22;
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.limit_label");

                ny += 28; drawScrollDiv(g, ny - 3);
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.compression_label");

                ny += 28; drawScrollDiv(g, ny - 3);
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.section_path");

                // ── Seccion Admins: etiqueta + lista ───────────────────────────
                ny += 28; drawScrollDiv(g, ny - 3);
                drawScrollLbl(g, lx, ny, "text.bkups.config_screen.section_admins");
            }

            // Desactivar el scissor para que NO afecte a los widgets ni al scrollbar
            g.disableScissor();
        }

        // ── Widgets nativos (botones, campos de texto) ────────────────────────
        // super.render() dibuja todos los widgets registrados con addRenderableWidget.
        super.render(g, mouseX, mouseY, delta);

        // ── Lineas divisorias sobre los widgets (se dibujan al final = quedan arriba) ──
        g.fill(guiLeft+2, guiTop+22, guiLeft+PANEL_W-2, guiTop+23, 0xFF2D2D2D);
        // The two dividers are drawn after super.render(), so they stay visible over any widget
        // touching the tab bar or bottom bar.
        g.fill(guiLeft+2, guiTop+PANEL_H-26, guiLeft+PANEL_W-2, guiTop+PANEL_H-25, 0xFF2D2D2D);

        // ── Scrollbar: linea vertical a la derecha del panel ──────────────────
        // Solo se dibuja en la pestana Avanzado (donde hay desplazamiento).
        if (avanzadoTab) drawScrollbar(g);
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Funciones auxiliares de dibujo
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * Dibuja la etiqueta de una fila en la pestana Avanzado,
     * pero SOLO si esa fila esta dentro del area visible de scroll.
     */
    private void drawScrollLbl(GuiGraphics g, int x, int naturalY, String key) {
        int screenY = startY + naturalY - scrollOffset;
        // Solo dibujar si cae dentro del area visible
        if (screenY + ROW_H <= startY || screenY >= contentBottom) return;
        drawLbl(g, x, screenY, key);
    }

    /**
     * Dibuja la linea separadora en la pestana Avanzado si cae en el area visible.
     */
    private void drawScrollDiv(GuiGraphics g, int naturalY) {
        int screenY = startY + naturalY - scrollOffset;
        // A divider is drawn only when its own 1px line falls inside the visible band.
        if (screenY < startY || screenY >= contentBottom) return;
        g.fill(guiLeft+8, screenY, guiLeft+PANEL_W-10, screenY+1, 0xFF2D2D2D);
    }

    /**
     * Dibuja el texto de una etiqueta en la posicion (x, y).
     * La x es la IZQUIERDA del panel. El texto se alinea a la izquierda.
     * Trunca el texto si es demasiado largo para que no salga del panel.
     *
     * @param g   Contexto de dibujado
     * @param x   X de la izquierda donde empieza el texto
     * @param y   Y del borde superior de la fila
     * @param key Clave del lang a traducir
     */
    private void drawLbl(GuiGraphics g, int x, int y, String key) {
        String text = Component.translatable(key).getString();
        // Si el texto es mas ancho que LABEL_W, truncarlo y agregar ".."
        if (font.width(text) > LABEL_W) {
            // The text is cut to LABEL_W - 6 so that the ".." suffix still fits within LABEL_W.
            text = font.plainSubstrByWidth(text, LABEL_W - 6) + "..";
        }
        // y+6 = centra verticalmente el texto en la fila de 20px
        g.drawString(font, text, x, y + (ROW_H - 8) / 2, 0xBBBBBB);
    }

    /** Dibuja una linea divisora entre secciones en la pestana Basico */
    private void drawDiv(GuiGraphics g, int y) {
        g.fill(guiLeft+8, y, guiLeft+PANEL_W-10, y+1, 0xFF2D2D2D);
    }

    /**
     * Dibuja SOLO el scrollbar (barra vertical) en el lado derecho del panel.
     * Solo aparece en la pestana Avanzado cuando el contenido es mas largo
     * que el area visible (= totalContentHeight > visibleHeight).
     */
    private void drawScrollbar(GuiGraphics g) {
        int visibleH = contentBottom - startY;
        int maxScroll = Math.max(0, totalContentHeight - visibleH);
        // This guard also ensures maxScroll > 0 and totalContentHeight > visibleH, so neither
        // division below can divide by zero.
        if (maxScroll <= 0) return;   // No necesitamos scrollbar si todo cabe

        int barX = guiLeft + PANEL_W - 7;   // 7px desde el borde derecho del panel
        int barW = 4;                        // 4px de ancho

        // Fondo del scrollbar (riel completo)
        g.fill(barX, startY, barX + barW, contentBottom, 0xFF111111);

        // Proporcion visible vs total (determina el tamano del "thumb")
        float ratio   = (float) visibleH / totalContentHeight;
        // With 344 of content and 208 visible, ratio is about 0.605 and thumbH = 125. Short
        // viewports are held at a minimum of 16.
        int   thumbH  = Math.max(16, (int)(visibleH * ratio));   // Mínimo 16px para poder agarrar

        // Posicion del thumb (0 = arriba del todo, maxScroll = abajo del todo)
        float progress = (float) scrollOffset / maxScroll;
        // Scrolled halfway (68 of 136), progress is 0.5. Then thumbY = startY + (int)(0.5 × 83) =
        // startY + 41.
        int   thumbY   = startY + (int)(progress * (visibleH - thumbH));

        g.fill(barX, thumbY, barX + barW, thumbY + thumbH, 0xFF555555);
    }

    /** Pausar el juego mientras esta pantalla esta abierta */
    @Override
    public boolean isPauseScreen() { return true; }
}
