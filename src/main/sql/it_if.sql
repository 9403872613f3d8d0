-- Database shipped in assets/it_if.zip as it_if.sqlite.
-- Build: sqlite3 it_if.sqlite < it_if.sql
--
-- Nutrition values are per 100 g of edible part (liquids: per 100 ml, taken as 100 g),
-- rounded, after the Italian food composition tables (INRAN/CREA); glycaemic index after the
-- international GI tables (glucose = 100). Convention: -1 = value not available.

PRAGMA user_version = 1;

BEGIN TRANSACTION;

-- Catalogue. Ids below 4000000; user foods are inserted by the app from 4000001 on.
-- S/M/L: small/medium/large quantity (g or ml); -1 = absent. Quantum: step of the quantity
-- spinner from ValMin to ValMax, which is also the range accepted for a typed quantity.
-- DescPorzione: unit of the quantities, 'g' (weight) or 'ml' (volume).
-- ratioGr: grams per ounce ('g') or ml per fl oz ('ml') for imperial units; <= 0 = app default.
-- PresenzaFoto: 0 = no portion photos; otherwise the photo id, here the food's own id, naming
-- the files <id padded to 5 digits><S|M|L quantity>[.png] and the preview <id>.png.
-- IsEditable: 1 enables the photo eraser for catalogue foods with photos.
-- photoSample: 1 = the photo is only a sample (a '*' follows the name).
-- isPreferito: how many times the food was opened (favourites ranking), 0 = not a favourite.
-- IdCategoria: 1 cereali e derivati, 2 legumi, 3 frutta, 4 latte e yogurt, 5 formaggi,
-- 6 carni trasformate, 7 uova, 8 dolci, 9 bevande, 10 tuberi, 11 piatti pronti.
CREATE TABLE AlimRic (
    _id               INTEGER PRIMARY KEY,
    Descrizione       TEXT    NOT NULL,
    IdCategoria       INTEGER NOT NULL DEFAULT -1,
    DescPorzione      TEXT    NOT NULL DEFAULT 'g',
    ratioGr           REAL    NOT NULL DEFAULT -1,
    Quantum           REAL    NOT NULL DEFAULT 5,
    ValMin            REAL    NOT NULL DEFAULT 5,
    ValMax            REAL    NOT NULL DEFAULT 1000,
    S                 REAL    NOT NULL DEFAULT -1,
    M                 REAL    NOT NULL DEFAULT -1,
    L                 REAL    NOT NULL DEFAULT -1,
    PresenzaFoto      INTEGER NOT NULL DEFAULT 0,
    IsEditable        INTEGER NOT NULL DEFAULT 0,
    photoSample       INTEGER NOT NULL DEFAULT 0,
    isPreferito       INTEGER NOT NULL DEFAULT 0,
    IdGruppo          INTEGER NOT NULL DEFAULT -1,
    Ricetta           INTEGER NOT NULL DEFAULT -1,
    IdPortata         INTEGER NOT NULL DEFAULT -1,
    IdPorzioneDefault INTEGER NOT NULL DEFAULT -1,
    numDecimale       INTEGER NOT NULL DEFAULT -1,
    uInfo             INTEGER NOT NULL DEFAULT -1,
    dataCreazione     INTEGER            -- milliseconds since 1970, set for user foods
);

-- Nutrition facts per 100 g, one row per AlimRic row (same _id).
-- Calorie kcal; Alcool, Proteine, Lipidi, Glicidi (available carbohydrates), Amido, GlicSol
-- (soluble sugars), FibraTot g; Colesterolo, Sodio, Potassio mg.
-- indiceGlicemico: GI (glucose = 100), 0 for foods without carbohydrates.
-- choPerIG: grams of available carbohydrates the glycaemic load is computed on (= Glicidi).
-- caricoGlicemico: glycaemic load of 100 g = indiceGlicemico * choPerIG / 100.
-- Ins, InsCHO: the user's own insulin units per 100 g for lipids and carbohydrates; -1 = none.
CREATE TABLE AlimDati (
    _id             INTEGER PRIMARY KEY,
    Calorie         REAL NOT NULL DEFAULT -1,
    Alcool          REAL NOT NULL DEFAULT -1,
    Proteine        REAL NOT NULL DEFAULT -1,
    Lipidi          REAL NOT NULL DEFAULT -1,
    Glicidi         REAL NOT NULL DEFAULT -1,
    Amido           REAL NOT NULL DEFAULT -1,
    GlicSol         REAL NOT NULL DEFAULT -1,
    FibraTot        REAL NOT NULL DEFAULT -1,
    indiceGlicemico REAL NOT NULL DEFAULT -1,
    caricoGlicemico REAL NOT NULL DEFAULT -1,
    choPerIG        REAL NOT NULL DEFAULT -1,
    Colesterolo     REAL NOT NULL DEFAULT -1,
    Sodio           REAL NOT NULL DEFAULT -1,
    Potassio        REAL NOT NULL DEFAULT -1,
    Ins             REAL NOT NULL DEFAULT -1,
    InsCHO          REAL NOT NULL DEFAULT -1
);

-- Household portions offered by the portions spinner, in Seq order.
-- Gm_Wgt: grams (or ml) of one portion; DescrQt: number of units named in Msre_Desc.
CREATE TABLE PorzioniAdv (
    IdAlim    INTEGER NOT NULL,
    Seq       INTEGER NOT NULL,
    Msre_Desc TEXT    NOT NULL,
    Gm_Wgt    REAL    NOT NULL,
    DescrQt   INTEGER NOT NULL DEFAULT 1,
    PRIMARY KEY (IdAlim, Seq)
);

-- Diary; starts empty. Data: milliseconds since 1970; Grammi: whole grams.
-- insCho, insLip and isCustom are added by the app (IFDBManager.modifyTables) on first copy.
CREATE TABLE Diario (
    _id        INTEGER PRIMARY KEY,
    Data       INTEGER NOT NULL,
    IdAlimento INTEGER NOT NULL,
    Grammi     INTEGER NOT NULL
);

-- Alarm thresholds, compared (>=) with the per-100 g values of AlimDati.
CREATE TABLE setup_altro (
    id    INTEGER PRIMARY KEY,
    key   TEXT NOT NULL,
    value REAL NOT NULL
);

-- cholesterol, mg per 100 g: yellow from 60, red from 120
INSERT INTO setup_altro (id, key, value) VALUES (25, 'ALLARME_COLESTEROLO', 60);
INSERT INTO setup_altro (id, key, value) VALUES (26, 'ALLARME_COLESTEROLO_ROSSO', 120);
-- sodium, mg per 100 g: yellow from 400 (1 g of salt), red from 1000 (2.5 g of salt)
INSERT INTO setup_altro (id, key, value) VALUES (27, 'ALLARME_SODIO', 400);
INSERT INTO setup_altro (id, key, value) VALUES (28, 'ALLARME_SODIO_ROSSO', 1000);
-- potassium (warning for low-potassium diets), mg per 100 g: from 300
INSERT INTO setup_altro (id, key, value) VALUES (29, 'ALLARME_POTASSIO', 300);
-- glycaemic index (glucose = 100): yellow from 56 (medium GI), red from 70 (high GI)
INSERT INTO setup_altro (id, key, value) VALUES (32, 'ALLARME_INDICE_GLICEMICO', 56);
INSERT INTO setup_altro (id, key, value) VALUES (34, 'ALLARME_INDICE_GLICEMICO_ROSSO', 70);
-- fibre, g per 100 g: "ricco di fibre" (good, green) from 6, the EU "high fibre" level
INSERT INTO setup_altro (id, key, value) VALUES (37, 'ALLARME_RICCO_FIBRE', 6);

-- Foods 1 (Pane comune), 3 (Pasta di semola cotta) and 11 (Mela) have portion photos.
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (1, 'Pane comune', 1, 'g', 28.35, 5, 5, 500, 30, 50, 80, 1, 1);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (2, 'Pane integrale', 1, 'g', 28.35, 5, 5, 500, 30, 50, 80, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (3, 'Pasta di semola cotta', 1, 'g', 28.35, 10, 10, 600, 120, 180, 240, 3, 1);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (4, 'Riso bollito', 1, 'g', 28.35, 10, 10, 600, 120, 180, 240, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (5, 'Patate lesse', 10, 'g', 28.35, 10, 10, 600, 100, 200, 300, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (6, 'Pizza margherita', 11, 'g', 28.35, 10, 10, 700, 150, 250, 350, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (7, 'Grissini', 1, 'g', 28.35, 5, 5, 200, 10, 20, 30, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (8, 'Fette biscottate', 1, 'g', 28.35, 5, 5, 200, 10, 20, 30, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (9, 'Biscotti secchi', 8, 'g', 28.35, 5, 5, 300, 15, 30, 45, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (10, 'Cornetto', 8, 'g', 28.35, 5, 5, 300, 40, 50, 70, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (11, 'Mela', 3, 'g', 28.35, 10, 10, 500, 100, 150, 200, 11, 1);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (12, 'Banana', 3, 'g', 28.35, 10, 10, 500, 100, 130, 180, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (13, 'Arancia', 3, 'g', 28.35, 10, 10, 500, 100, 150, 200, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (14, 'Succo d''arancia', 9, 'ml', 29.57, 10, 10, 1000, 100, 200, 250, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (15, 'Latte intero', 4, 'ml', 29.57, 10, 10, 1000, 100, 200, 250, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (16, 'Latte scremato', 4, 'ml', 29.57, 10, 10, 1000, 100, 200, 250, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (17, 'Yogurt intero', 4, 'g', 28.35, 5, 5, 500, 125, 150, 250, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (18, 'Parmigiano', 5, 'g', 28.35, 5, 5, 200, 10, 20, 30, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (19, 'Prosciutto crudo', 6, 'g', 28.35, 5, 5, 300, 30, 50, 80, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (20, 'Uovo di gallina', 7, 'g', 28.35, 5, 5, 300, 45, 55, 110, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (21, 'Lenticchie secche', 2, 'g', 28.35, 5, 5, 300, 30, 50, 70, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (22, 'Fagioli borlotti secchi', 2, 'g', 28.35, 5, 5, 300, 30, 50, 70, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (23, 'Cioccolato fondente', 8, 'g', 28.35, 5, 5, 200, 10, 20, 30, 0, 0);
INSERT INTO AlimRic (_id, Descrizione, IdCategoria, DescPorzione, ratioGr, Quantum, ValMin, ValMax, S, M, L, PresenzaFoto, IsEditable) VALUES (24, 'Birra', 9, 'ml', 29.57, 10, 10, 1000, 200, 330, 500, 0, 0);

-- Pizza margherita (6) carries custom insulin values (Ins 1.5, InsCHO 4 U per 100 g).
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (1, 275, 0, 8.1, 0.5, 63.5, 55.5, 2, 3.8, 75, 47.6, 63.5, 0, 293, 120, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (2, 224, 0, 7.5, 1.3, 48.5, 42.4, 1.9, 6.5, 74, 35.9, 48.5, 0, 300, 230, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (3, 137, 0, 4.7, 0.5, 30.3, 26.9, 0.7, 1.4, 49, 14.8, 30.3, 0, 1, 44, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (4, 123, 0, 2.4, 0.3, 29.6, 26.6, 0.3, 0.4, 73, 21.6, 29.6, 0, 1, 30, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (5, 76, 0, 2, 0.1, 18, 15.9, 0.5, 1.6, 78, 14, 18, 0, 5, 330, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (6, 259, 0, 9.6, 8.4, 38.7, 34, 1.3, 2.2, 80, 31, 38.7, 17, 590, 175, 1.5, 4);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (7, 431, 0, 12.3, 13.9, 68.4, 59.9, 2.5, 3.5, 69, 47.2, 68.4, 0, 660, 125, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (8, 408, 0, 11.3, 6, 82.3, 71.5, 3.6, 3.5, 70, 57.6, 82.3, 0, 500, 150, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (9, 416, 0, 6.6, 7.9, 84.8, 61, 17.7, 2.7, 64, 54.3, 84.8, 0, 240, 130, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (10, 390, 0, 8, 21, 45, 30.6, 11.3, 2.6, 67, 30.1, 45, 67, 467, 118, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (11, 43, 0, 0.3, 0.1, 11, 0, 11, 2, 36, 4, 11, 0, 2, 125, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (12, 65, 0, 1.2, 0.3, 15.4, 2.4, 12.8, 1.8, 51, 7.9, 15.4, 0, 1, 350, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (13, 34, 0, 0.7, 0.2, 7.8, 0, 7.8, 1.6, 43, 3.4, 7.8, 0, 3, 200, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (14, 33, 0, 0.5, 0, 8.2, 0, 8.2, 0.2, 50, 4.1, 8.2, 0, 1, 150, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (15, 64, 0, 3.3, 3.6, 4.9, 0, 4.9, 0, 39, 1.9, 4.9, 11, 50, 150, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (16, 36, 0, 3.6, 0.2, 5.3, 0, 5.3, 0, 37, 2, 5.3, 2, 52, 165, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (17, 66, 0, 3.8, 3.9, 4.3, 0, 4.3, 0, 36, 1.5, 4.3, 11, 48, 150, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (18, 387, 0, 33.5, 28.1, 0, 0, 0, 0, 0, 0, 0, 91, 600, 102, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (19, 268, 0, 25.5, 18.4, 0, 0, 0, 0, 0, 0, 0, 72, 2578, 373, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (20, 128, 0, 12.4, 8.7, 0, 0, 0, 0, 0, 0, 0, 371, 137, 133, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (21, 291, 0, 22.7, 1, 51.1, 44.8, 1.8, 13.8, 32, 16.4, 51.1, 0, 8, 980, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (22, 277, 0, 20.2, 2, 47.5, 40.8, 2.6, 17.3, 31, 14.7, 47.5, 0, 6, 1330, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (23, 515, 0, 6.6, 33.6, 49.7, 0, 49.7, 8, 40, 19.9, 49.7, 0, 11, 300, -1, -1);
INSERT INTO AlimDati (_id, Calorie, Alcool, Proteine, Lipidi, Glicidi, Amido, GlicSol, FibraTot, indiceGlicemico, caricoGlicemico, choPerIG, Colesterolo, Sodio, Potassio, Ins, InsCHO) VALUES (24, 34, 2.8, 0.2, 0, 3.5, 0, 3.5, 0, 66, 2.3, 3.5, 0, 10, 35, -1, -1);

INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (1, 1, '1 fetta', 30, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (1, 2, '1 rosetta', 50, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (2, 1, '1 fetta', 35, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (6, 1, '1 trancio', 100, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (6, 2, '1 pizza intera', 320, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (7, 1, '1 grissino', 6, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (8, 1, '1 fetta biscottata', 9, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (9, 1, '1 biscotto', 6, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (10, 1, '1 cornetto', 50, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (11, 1, '1 frutto piccolo', 100, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (11, 2, '1 frutto medio', 150, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (12, 1, '1 frutto medio', 120, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (13, 1, '1 frutto medio', 150, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (14, 1, '1 bicchiere', 200, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (15, 1, '1 bicchiere', 200, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (15, 2, '1 tazza da colazione', 250, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (17, 1, '1 vasetto', 125, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (20, 1, '1 uovo medio', 55, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (24, 1, '1 lattina', 330, 1);
INSERT INTO PorzioniAdv (IdAlim, Seq, Msre_Desc, Gm_Wgt, DescrQt) VALUES (24, 2, '1 boccale medio', 400, 1);

COMMIT;
