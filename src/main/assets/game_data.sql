-- The game's data. database.BookDatabase runs this into the database file on first open.
-- Each statement ends with ';' at the end of a line. Text columns the code reads as strings hold '' rather than NULL.
-- Levels: the *_EASY columns are the normal mode, the others the hard mode. TOTAL_XP is the XP of all levels before it.
CREATE TABLE Levels (fromRef INTEGER PRIMARY KEY, toRef INTEGER, REAL_LEVEL INTEGER, XP INTEGER, TOTAL_XP INTEGER,
  PRICE INTEGER, PRICE_EASY INTEGER, SPEAKER TEXT, TYPE_OF_LEVEL TEXT, ARGS TEXT, TYPE_OF_LEVEL_EASY TEXT, ARGS_EASY TEXT,
  ENGLISH TEXT, ENGLISH_EASY TEXT, FRENCH TEXT, FRENCH_EASY TEXT, SPANISH TEXT, SPANISH_EASY TEXT);
INSERT INTO Levels VALUES (1, 2, 1, 2, 0, -2, -2, 'System', '', '', '', '',
  'Welcome back, @pseudo. Hard mode: the same jobs, longer hours. Tap to start.', 'Welcome, @pseudo! Your new job starts now. Tap this bubble to begin.',
  'Re-bonjour @pseudo. Mode difficile : les mêmes tâches, en plus long. Touche pour commencer.', 'Bienvenue @pseudo ! Ton nouveau travail commence. Touche cette bulle pour commencer.',
  'Hola de nuevo, @pseudo. Modo difícil: las mismas tareas, más largas. Toca para empezar.', '¡Bienvenido, @pseudo! Tu nuevo trabajo empieza ya. Toca esta burbuja para empezar.');
INSERT INTO Levels VALUES (2, 3, 2, 2, 0, 5, 3, 'Robot', 'ButtonsChoice', '3', 'ButtonsChoice', '2',
  'Which one is a coin? <img src="coin_small" width="8%">##The round one##The square one##No, coins are round.##OK##The triangle##Really?##Sorry',
  'Which one is a coin? <img src="coin_small" width="8%">##The round one##The square one@vibrate[0.2,0.3]##No, coins are round.##OK',
  'Laquelle est une pièce ? <img src="coin_small" width="8%">##La ronde##La carrée##Non, les pièces sont rondes.##OK##Le triangle##Vraiment ?##Pardon',
  'Laquelle est une pièce ? <img src="coin_small" width="8%">##La ronde##La carrée@vibrate[0.2,0.3]##Non, les pièces sont rondes.##OK',
  '¿Cuál es una moneda? <img src="coin_small" width="8%">##La redonda##La cuadrada##No, las monedas son redondas.##OK##El triángulo##¿En serio?##Perdón',
  '¿Cuál es una moneda? <img src="coin_small" width="8%">##La redonda##La cuadrada@vibrate[0.2,0.3]##No, las monedas son redondas.##OK');
INSERT INTO Levels VALUES (3, 4, 3, 2, 0, 5, 3, '', 'Wait', '60', 'Wait', '3',
  'Waiting is a job too. Press the button and wait.##Wait@vibrate[0.3,0.7]', 'Waiting is a job too. Press the button and wait.##Wait@vibrate[0.3,0.7]',
  'Attendre, c''est aussi un travail. Appuie et attends.##Attendre@vibrate[0.3,0.7]', 'Attendre, c''est aussi un travail. Appuie et attends.##Attendre@vibrate[0.3,0.7]',
  'Esperar también es un trabajo. Pulsa y espera.##Esperar@vibrate[0.3,0.7]', 'Esperar también es un trabajo. Pulsa y espera.##Esperar@vibrate[0.3,0.7]');
INSERT INTO Levels VALUES (4, 5, 4, 2, 0, 5, 3, 'Robot', 'Question', '¦var1*¦var2##int##3;9¦3;9', 'Question', '6*7',
  'How much is ¦var1 times ¦var2?##Wrong, count again.##OK##Send', 'How much is 6 times 7?##Wrong, count again.##OK##Send',
  'Combien font ¦var1 fois ¦var2 ?##Faux, recompte.##OK##Envoyer', 'Combien font 6 fois 7 ?##Faux, recompte.##OK##Envoyer',
  '¿Cuánto es ¦var1 por ¦var2?##Mal, cuenta otra vez.##OK##Enviar', '¿Cuánto es 6 por 7?##Mal, cuenta otra vez.##OK##Enviar');
INSERT INTO Levels VALUES (5, 6, 5, 2, 0, 5, 3, 'Robot', 'Question', '@regex/^\p{L}{7,}$/@scrabble', 'Question', '@regex/^\p{L}{3,}$/@scrabble',
  'Word of the day: @randomWord[0]. Now type a real word of 7 letters or more.##I do not know that word.##OK##Send',
  'Word of the day: @randomWord[0]. Now type a real word of 3 letters or more.##I do not know that word.##OK##Send',
  'Mot du jour : @randomWord[0]. Écris un vrai mot d''au moins 7 lettres.##Je ne connais pas ce mot.##OK##Envoyer',
  'Mot du jour : @randomWord[0]. Écris un vrai mot d''au moins 3 lettres.##Je ne connais pas ce mot.##OK##Envoyer',
  'Palabra del día: @randomWord[0]. Escribe una palabra real de 7 letras o más.##No conozco esa palabra.##OK##Enviar',
  'Palabra del día: @randomWord[0]. Escribe una palabra real de 3 letras o más.##No conozco esa palabra.##OK##Enviar');
INSERT INTO Levels VALUES (6, 7, 6, 2, 0, 5, 3, '', 'Click', '30', 'Click', '10',
  'Tap the button until it gives up.##Tap', 'Tap the button until it gives up.##Tap',
  'Touche le bouton jusqu''à ce qu''il abandonne.##Toucher', 'Touche le bouton jusqu''à ce qu''il abandonne.##Toucher',
  'Toca el botón hasta que se rinda.##Tocar', 'Toca el botón hasta que se rinda.##Tocar');
INSERT INTO Levels VALUES (7, 8, 7, 2, 0, 5, 3, 'Robot', 'Click', '20##6', 'Click', '10##5',
  'A race: tap fast before the time runs out.##Tap', 'A race: tap fast before the time runs out.##Tap',
  'Une course : touche vite avant la fin du temps.##Toucher', 'Une course : touche vite avant la fin du temps.##Toucher',
  'Una carrera: toca rápido antes de que se acabe el tiempo.##Tocar', 'Una carrera: toca rápido antes de que se acabe el tiempo.##Tocar');
INSERT INTO Levels VALUES (8, 9, 8, 2, 0, 5, 3, 'Robot', 'ClickInterval', 'clickIntervalDuration=4##clickWindowDuration=0.6##clicks=2', 'ClickInterval', 'clickIntervalDuration=3##clickWindowDuration=1',
  'Tap when the countdown ends, twice. Not before, not too late.', 'Tap when the countdown ends. Not before, not too late.',
  'Touche quand le compte à rebours finit, deux fois. Ni avant, ni trop tard.', 'Touche quand le compte à rebours finit. Ni avant, ni trop tard.',
  'Toca cuando termine la cuenta atrás, dos veces. Ni antes, ni tarde.', 'Toca cuando termine la cuenta atrás. Ni antes, ni tarde.');
INSERT INTO Levels VALUES (9, 300, 9, 2, 0, 5, 3, '', 'MultipleButtons', '2##2##4', 'MultipleButtons', '1##2',
  'Clear the screen: each tap splits a button.##Tap', 'Clear the screen: each tap splits a button.##Tap',
  'Vide l''écran : chaque appui divise un bouton.##Toucher', 'Vide l''écran : chaque appui divise un bouton.##Toucher',
  'Vacía la pantalla: cada toque divide un botón.##Tocar', 'Vacía la pantalla: cada toque divide un botón.##Tocar');
INSERT INTO Levels VALUES (300, 10, 10, 2, 0, 5, 3, 'Robot', 'Simon', 'length=5##maxDuration=15##displayDuration=0.7', 'Simon', 'length=3##maxDuration=15##displayDuration=1',
  'Repeat the sequence.##Red##Green##Blue##Yellow', 'Repeat the sequence.##Red##Green##Blue##Yellow',
  'Répète la séquence.##Rouge##Vert##Bleu##Jaune', 'Répète la séquence.##Rouge##Vert##Bleu##Jaune',
  'Repite la secuencia.##Rojo##Verde##Azul##Amarillo', 'Repite la secuencia.##Rojo##Verde##Azul##Amarillo');
INSERT INTO Levels VALUES (10, 11, 11, 2, 0, 5, 3, 'System', 'SpecificConditions', '20-100##Mo-Tu-We-Th-Fr-Sa-Su##0700-2300', 'SpecificConditions', '0-100',
  'Be here with at least 20% battery, any day between 7:00 and 23:00 CET.##Check', 'Check that your phone has some battery.##Check',
  'Sois là avec au moins 20 % de batterie, n''importe quel jour entre 7 h et 23 h CET.##Vérifier', 'Vérifie que ton téléphone a de la batterie.##Vérifier',
  'Ven con al menos un 20% de batería, cualquier día entre las 7:00 y las 23:00 CET.##Comprobar', 'Comprueba que tu teléfono tiene batería.##Comprobar');
INSERT INTO Levels VALUES (11, 12, 12, 2, 0, 5, 3, 'System', 'NewsLetterLevel', '', 'NewsLetterLevel', '',
  'News about new levels? @newsletterButton You can change this later.##Continue', 'News about new levels? @newsletterButton You can change this later.##Continue',
  'Des nouvelles des prochains niveaux ? @newsletterButton Tu pourras changer d''avis.##Continuer', 'Des nouvelles des prochains niveaux ? @newsletterButton Tu pourras changer d''avis.##Continuer',
  '¿Noticias de los nuevos niveles? @newsletterButton Puedes cambiarlo más tarde.##Continuar', '¿Noticias de los nuevos niveles? @newsletterButton Puedes cambiarlo más tarde.##Continuar');
INSERT INTO Levels VALUES (12, 13, 13, 2, 0, 5, 3, 'Robot', 'YouTubeQuestion', '19', 'YouTubeQuestion', '',
  'How many seconds does this video last?##jNQXAC9IVRw##No, look again.##OK##Send',
  'Which animals stand behind the man in this video? (one word)##jNQXAC9IVRw##elephants##No, look again.##OK##Send',
  'Combien de secondes dure cette vidéo ?##jNQXAC9IVRw##Non, regarde encore.##OK##Envoyer',
  'Quels animaux sont derrière l''homme dans cette vidéo ? (un mot)##jNQXAC9IVRw##éléphants##Non, regarde encore.##OK##Envoyer',
  '¿Cuántos segundos dura este vídeo?##jNQXAC9IVRw##No, mira otra vez.##OK##Enviar',
  '¿Qué animales están detrás del hombre en este vídeo? (una palabra)##jNQXAC9IVRw##elefantes##No, mira otra vez.##OK##Enviar');
INSERT INTO Levels VALUES (13, 14, 14, 2, 0, 5, 3, '', 'CollabFriend', 'office', 'CollabFriend', 'desk',
  'Ask a friend at this level to type your pseudo, then type the code they get.', 'Ask a friend at this level to type your pseudo, then type the code they get.',
  'Demande à un ami au même niveau de taper ton pseudo, puis tape le code qu''il obtient.', 'Demande à un ami au même niveau de taper ton pseudo, puis tape le code qu''il obtient.',
  'Pide a un amigo en este nivel que escriba tu seudónimo y escribe el código que obtenga.', 'Pide a un amigo en este nivel que escriba tu seudónimo y escribe el código que obtenga.');
INSERT INTO Levels VALUES (14, 15, 15, 2, 0, 5, 3, 'Robot', 'Move', '0.2', 'Move', '0.05',
  'Time for a walk: 200 metres.', 'Time for a walk: 50 metres.',
  'C''est l''heure de marcher : 200 mètres.', 'C''est l''heure de marcher : 50 mètres.',
  'Hora de caminar: 200 metros.', 'Hora de caminar: 50 metros.');
INSERT INTO Levels VALUES (15, 16, 16, 2, 0, 5, 3, 'Robot', 'MoveToCoordinates', '0.1##90##0.03', 'MoveToCoordinates', '0.05',
  'Reach the point 100 metres east of here.', 'Get 50 metres away from this point.',
  'Rejoins le point situé 100 mètres à l''est.', 'Éloigne-toi de 50 mètres de ce point.',
  'Llega al punto situado 100 metros al este.', 'Aléjate 50 metros de este punto.');
INSERT INTO Levels VALUES (16, 17, 17, 2, 0, 5, 3, '', 'MovingButton', '5##moving_button##150', 'MovingButton', '3##moving_button',
  'Keep your finger on the moving button.', 'Keep your finger on the moving button.',
  'Garde le doigt sur le bouton qui bouge.', 'Garde le doigt sur le bouton qui bouge.',
  'Mantén el dedo sobre el botón que se mueve.', 'Mantén el dedo sobre el botón que se mueve.');
INSERT INTO Levels VALUES (17, 18, 18, 2, 0, 5, 3, 'Robot', 'FlyingStuff', 'objects=8##imgSrc=flying_stuff##timer=30##bombs=2##bombSrc=flying_bomb##bombSpawn=2', 'FlyingStuff', 'objects=5##imgSrc=flying_stuff##timer=30',
  'Catch everything that flies, but mind the bombs.', 'Catch everything that flies.',
  'Attrape tout ce qui vole, mais attention aux bombes.', 'Attrape tout ce qui vole.',
  'Atrapa todo lo que vuela, pero cuidado con las bombas.', 'Atrapa todo lo que vuela.');
INSERT INTO Levels VALUES (18, 19, 19, 2, 0, 5, 3, 'Robot', 'MoreOrLess', 'min=1##max=1000##tries=10##time=60', 'MoreOrLess', 'min=1##max=100##tries=10',
  'Guess my number, from 1 to 1000, in 10 tries and 1 minute.##More##Less##Guess', 'Guess my number, from 1 to 100, in 10 tries.##More##Less##Guess',
  'Devine mon nombre, de 1 à 1000, en 10 essais et 1 minute.##Plus##Moins##Deviner', 'Devine mon nombre, de 1 à 100, en 10 essais.##Plus##Moins##Deviner',
  'Adivina mi número, del 1 al 1000, en 10 intentos y 1 minuto.##Más##Menos##Adivinar', 'Adivina mi número, del 1 al 100, en 10 intentos.##Más##Menos##Adivinar');
INSERT INTO Levels VALUES (19, 20, 20, 2, 0, 5, 3, '', 'Taquin', 'xSize=3##ySize=3##time=180', 'Taquin', 'xSize=3##ySize=3##showRules=true',
  'Put the tiles back in order, in 3 minutes.##Start', 'Put the tiles back in order.##Start',
  'Remets les pièces dans l''ordre, en 3 minutes.##Commencer', 'Remets les pièces dans l''ordre.##Commencer',
  'Pon las piezas en orden, en 3 minutos.##Empezar', 'Pon las piezas en orden.##Empezar');
INSERT INTO Levels VALUES (20, 21, 21, 2, 0, 5, 3, 'Robot', 'FlappyBird', 'score=5', 'FlappyBird', 'score=3##lives=3',
  'Fly between the pipes.##Fly', 'Fly between the pipes.##Fly',
  'Vole entre les tuyaux.##Voler', 'Vole entre les tuyaux.##Voler',
  'Vuela entre las tuberías.##Volar', 'Vuela entre las tuberías.##Volar');
INSERT INTO Levels VALUES (21, 22, 22, 2, 0, 5, 3, 'Robot', 'Bomberman', 'levelType="reaper 1"##lives=3##timeLimit=240', 'Bomberman', 'levelType="AI 2"##lives=3##timeLimit=240',
  'Escape the reaper and break its shields.##Fight', 'Blow up the other robots.##Fight',
  'Échappe à la faucheuse et brise ses protections.##Combattre', 'Fais exploser les autres robots.##Combattre',
  'Escapa de la parca y rompe sus protecciones.##Luchar', 'Haz explotar a los otros robots.##Luchar');
INSERT INTO Levels VALUES (22, 0, 23, 2, 0, 5, 3, 'System', '', '', '', '', 'The end.', 'The end.', 'Fin.', 'Fin.', 'Fin.', 'Fin.');
UPDATE Levels SET TOTAL_XP = (SELECT COALESCE(SUM(l.XP), 0) FROM Levels l WHERE l.REAL_LEVEL < Levels.REAL_LEVEL);

-- Level 13 (ref 12) waits for its release date (Paris time, dd.MM.yyyy hh:mm).
CREATE TABLE PlanningLevels (WAIT_REF INTEGER, WAIT_LEVEL INTEGER, RELEASE_DATE TEXT);
INSERT INTO PlanningLevels VALUES (12, 13, '01.01.2027 10:00');

-- A level whose SPEAKER is '' shows the default speaker (no row).
CREATE TABLE Speakers (CHARACTER_NAME TEXT PRIMARY KEY, CHARACTER_NAME_FRENCH TEXT, CHARACTER_NAME_SPANISH TEXT,
  IMAGE TEXT, SOUND TEXT, IS_RIGHT INTEGER);
INSERT INTO Speakers VALUES ('System', 'Système', 'Sistema', 'speaker_system', NULL, 0);
INSERT INTO Speakers VALUES ('Robot', 'Robot', 'Robot', 'speaker_j5087', 'speaker_sound', 1);

-- Boss groups: 1 is open from the start, 2 opens when boss 1 is beaten, 3 at the level of ref 6, 4 at the level of ref 11.
CREATE TABLE Boss_types (BOSS_GROUP_ID INTEGER PRIMARY KEY, ENGLISH TEXT, FRENCH TEXT, SPANISH TEXT,
  LEVELREF_TO_UNLOCK INTEGER, BOSS_TO_UNLOCK INTEGER, IMAGE TEXT);
INSERT INTO Boss_types VALUES (1, 'Training', 'Entraînement', 'Entrenamiento', 0, NULL, 'simple');
INSERT INTO Boss_types VALUES (2, 'Outdoors', 'Plein air', 'Aire libre', 0, 1, 'simple');
INSERT INTO Boss_types VALUES (3, 'Arcade', 'Arcade', 'Arcade', 6, NULL, 'arcade');
INSERT INTO Boss_types VALUES (4, 'Cinema', 'Cinéma', 'Cine', 11, NULL, 'video');

-- UNLOCKING is in hours. ENGLISH/FRENCH/SPANISH hold the game's text; COMPLETED_* the text shown once beaten (NULL: none).
CREATE TABLE Boss (BOSS_ID INTEGER PRIMARY KEY, BOSS_GROUP INTEGER, BOSS_NB_IN_GROUP INTEGER, UNLOCKING REAL, XP INTEGER,
  CIRCUITS INTEGER, NOT_ELIGIBLE_FOR_QUEST INTEGER, TYPE_OF_LEVEL TEXT, ARGS TEXT, ENGLISH TEXT, FRENCH TEXT, SPANISH TEXT,
  ENGLISH_DESCRIPTION TEXT, FRENCH_DESCRIPTION TEXT, SPANISH_DESCRIPTION TEXT, COMPLETED_ENGLISH TEXT, COMPLETED_FRENCH TEXT, COMPLETED_SPANISH TEXT);
INSERT INTO Boss VALUES (1, 1, 1, 0.002, 10, 20, 0, 'wait', '5',
  'The boss will get bored first.##Wait', 'Le boss va s''ennuyer le premier.##Attendre', 'El jefe se aburrirá primero.##Esperar',
  'Outwait the boss.', 'Attends plus longtemps que le boss.', 'Espera más que el jefe.', 'Well waited!', 'Bien attendu !', '¡Bien esperado!');
INSERT INTO Boss VALUES (2, 1, 2, 0.002, 10, 20, 0, 'click', '25',
  'Tap until the boss falls.##Tap', 'Touche jusqu''à ce que le boss tombe.##Toucher', 'Toca hasta que caiga el jefe.##Tocar',
  'A tapping duel.', 'Un duel de doigts.', 'Un duelo de toques.', 'Fast fingers!', 'Quels doigts !', '¡Qué dedos!');
INSERT INTO Boss VALUES (3, 1, 3, 0.002, 10, 20, 0, 'question', 'length(@randomWord[0])',
  'How many letters are in @randomWord[0]?##Wrong count.##OK##Send', 'Combien de lettres dans @randomWord[0] ?##Mauvais compte.##OK##Envoyer', '¿Cuántas letras tiene @randomWord[0]?##Mal contado.##OK##Enviar',
  'Count the letters.', 'Compte les lettres.', 'Cuenta las letras.', 'Right count!', 'Bien compté !', '¡Bien contado!');
INSERT INTO Boss VALUES (4, 1, 4, 0.002, 10, 20, 0, 'multiplebuttons', '2##3',
  'Clear all the buttons.##Tap', 'Vide tous les boutons.##Toucher', 'Vacía todos los botones.##Tocar',
  'Too many buttons.', 'Trop de boutons.', 'Demasiados botones.', 'All clear!', 'Tout est vide !', '¡Todo limpio!');
INSERT INTO Boss VALUES (5, 1, 5, 0.002, 10, 20, 0, 'simon', 'length=4##maxDuration=15##displayDuration=0.8',
  'Repeat after the boss.##Red##Green##Blue##Yellow', 'Répète après le boss.##Rouge##Vert##Bleu##Jaune', 'Repite después del jefe.##Rojo##Verde##Azul##Amarillo',
  'A memory test.', 'Un test de mémoire.', 'Una prueba de memoria.', 'Good memory!', 'Bonne mémoire !', '¡Buena memoria!');
INSERT INTO Boss VALUES (6, 1, 6, 0.002, 10, 20, 0, 'clickinterval', 'clickIntervalDuration=2##clickWindowDuration=0.8##clicks=3',
  'Tap at the right moment, three times.', 'Touche au bon moment, trois fois.', 'Toca en el momento justo, tres veces.',
  'Timing is everything.', 'Tout est dans le timing.', 'Todo es cuestión de tiempo.', 'Perfect timing!', 'Pile à l''heure !', '¡Justo a tiempo!');
INSERT INTO Boss VALUES (7, 2, 1, 0.002, 15, 25, 0, 'move', '0.1',
  'Walk 100 metres.', 'Marche 100 mètres.', 'Camina 100 metros.',
  'A walk in the park.', 'Une promenade au parc.', 'Un paseo por el parque.', NULL, NULL, NULL);
INSERT INTO Boss VALUES (8, 2, 2, 0.002, 15, 25, 0, 'movetocoordinates', '0.1',
  'Get 100 metres away from here.', 'Éloigne-toi de 100 mètres.', 'Aléjate 100 metros.',
  'Go away!', 'Va-t''en !', '¡Vete!', 'Far enough!', 'Assez loin !', '¡Bastante lejos!');
INSERT INTO Boss VALUES (9, 2, 3, 0.002, 15, 25, 0, 'specificconditions', '50-100',
  'Come back with half your battery.##Check', 'Reviens avec la moitié de ta batterie.##Vérifier', 'Vuelve con la mitad de la batería.##Comprobar',
  'Charge up first.', 'Recharge d''abord.', 'Carga primero.', 'Fully charged!', 'Bien chargé !', '¡Bien cargado!');
INSERT INTO Boss VALUES (10, 2, 4, 0.002, 15, 25, 0, 'flyingstuff', 'objects=10##imgSrc=flying_stuff##timer=40##bombs=1##bombSrc=flying_bomb',
  'Catch them all, mind the bomb.', 'Attrape-les tous, attention à la bombe.', 'Atrápalos todos, cuidado con la bomba.',
  'Things are flying.', 'Ça vole de partout.', 'Todo vuela.', 'Nothing left!', 'Plus rien !', '¡No queda nada!');
INSERT INTO Boss VALUES (11, 2, 5, 0.002, 15, 25, 0, 'moreorless', 'min=1##max=500##tries=9',
  'Guess the number of the boss, from 1 to 500, in 9 tries.##More##Less##Guess', 'Devine le nombre du boss, de 1 à 500, en 9 essais.##Plus##Moins##Deviner', 'Adivina el número del jefe, del 1 al 500, en 9 intentos.##Más##Menos##Adivinar',
  'More or less.', 'Plus ou moins.', 'Más o menos.', 'Found it!', 'Trouvé !', '¡Encontrado!');
INSERT INTO Boss VALUES (12, 3, 1, 0.002, 20, 30, 0, 'taquin', 'xSize=3##ySize=3##maxMoves=300', '', '', '',
  'A sliding puzzle.', 'Un taquin.', 'Un rompecabezas deslizante.', 'Solved!', 'Résolu !', '¡Resuelto!');
INSERT INTO Boss VALUES (13, 3, 2, 0.002, 20, 30, 0, 'flappybird', 'score=5##lives=2', '', '', '',
  'Fly between the pipes.', 'Vole entre les tuyaux.', 'Vuela entre las tuberías.', 'Nice flight!', 'Beau vol !', '¡Buen vuelo!');
INSERT INTO Boss VALUES (14, 3, 3, 0.002, 20, 30, 0, 'bomberman', 'levelType="dragon 1"##lives=3##timeLimit=300##portalsActivated=true', '', '', '',
  'The dragon.', 'Le dragon.', 'El dragón.', 'Dragon down!', 'Dragon vaincu !', '¡Dragón vencido!');
INSERT INTO Boss VALUES (15, 3, 4, 0.002, 20, 30, 0, 'bomberman', 'levelType="reaper 2"##lives=3##timeLimit=300', '', '', '',
  'The reaper.', 'La faucheuse.', 'La parca.', 'Reaper down!', 'Faucheuse vaincue !', '¡Parca vencida!');
INSERT INTO Boss VALUES (16, 3, 5, 0.002, 20, 30, 0, 'bomberman', 'levelType="AI 3"##lives=2##timeLimit=300##enemyLives=1', '', '', '',
  'Three robots.', 'Trois robots.', 'Tres robots.', 'Robots down!', 'Robots vaincus !', '¡Robots vencidos!');
INSERT INTO Boss VALUES (17, 4, 1, 0.002, 20, 30, 1, 'youtubeQuestionGame', '',
  'Where is the man in this video? (one word)##jNQXAC9IVRw##zoo##No, look again.##OK##Send',
  'Où est l''homme dans cette vidéo ? (un mot)##jNQXAC9IVRw##zoo##Non, regarde encore.##OK##Envoyer',
  '¿Dónde está el hombre en este vídeo? (una palabra)##jNQXAC9IVRw##zoo##No, mira otra vez.##OK##Enviar',
  'Watch closely.', 'Regarde bien.', 'Mira bien.', 'Sharp eyes!', 'Bien vu !', '¡Buen ojo!');

-- Boosts: ID is BoostType's order + 1. A type is maxed at its last BOOST_LEVEL. UPGRADE_DURATION is in hours.
CREATE TABLE BoostTypes (ID INTEGER PRIMARY KEY, NAME_EN TEXT, NAME_FR TEXT, NAME_ES TEXT,
  DESCRIPTION_EN TEXT, DESCRIPTION_FR TEXT, DESCRIPTION_ES TEXT, IMAGE_ID TEXT, MENU_POSITION INTEGER);
INSERT INTO BoostTypes VALUES (1, 'Clicks', 'Clics', 'Clics', 'Each tap counts for more.', 'Chaque appui compte plus.', 'Cada toque cuenta más.', 'clicks', 1);
INSERT INTO BoostTypes VALUES (2, 'Patience', 'Patience', 'Paciencia', 'Waiting levels are shorter.', 'Les attentes sont plus courtes.', 'Las esperas son más cortas.', 'time_game', 2);
INSERT INTO BoostTypes VALUES (3, 'Boss keys', 'Clés de boss', 'Llaves de jefe', 'Bosses unlock faster.', 'Les boss se débloquent plus vite.', 'Los jefes se desbloquean antes.', 'time_bosses', 3);
INSERT INTO BoostTypes VALUES (4, 'Workshop', 'Atelier', 'Taller', 'Boosts upgrade faster.', 'Les boosts s''améliorent plus vite.', 'Las mejoras tardan menos.', 'time_boosts', 4);
INSERT INTO BoostTypes VALUES (5, 'Discount', 'Remise', 'Descuento', 'Skipping a level costs less.', 'Passer un niveau coûte moins.', 'Saltar un nivel cuesta menos.', 'price', 5);
INSERT INTO BoostTypes VALUES (6, 'Rewards', 'Récompenses', 'Recompensas', 'Quests give more circuits.', 'Les quêtes donnent plus de circuits.', 'Las misiones dan más circuitos.', 'quests', 6);
CREATE TABLE BoostLevels (BOOST_TYPE_ID INTEGER, BOOST_LEVEL INTEGER, UPGRADE_CIRCUITS INTEGER, BOOST_BONUS INTEGER, XP INTEGER, UPGRADE_DURATION REAL);
INSERT INTO BoostLevels VALUES (1, 1, 20, 10, 5, 0.002), (1, 2, 40, 25, 10, 0.004), (1, 3, 80, 50, 15, 0.008);
INSERT INTO BoostLevels VALUES (2, 1, 20, -10, 5, 0.002), (2, 2, 40, -20, 10, 0.004), (2, 3, 80, -30, 15, 0.008);
INSERT INTO BoostLevels VALUES (3, 1, 20, -10, 5, 0.002), (3, 2, 40, -20, 10, 0.004), (3, 3, 80, -30, 15, 0.008);
INSERT INTO BoostLevels VALUES (4, 1, 20, -10, 5, 0.002), (4, 2, 40, -25, 10, 0.004), (4, 3, 80, -40, 15, 0.008);
INSERT INTO BoostLevels VALUES (5, 1, 20, -10, 5, 0.002), (5, 2, 40, -20, 10, 0.004), (5, 3, 80, -30, 15, 0.008);
INSERT INTO BoostLevels VALUES (6, 1, 20, 10, 5, 0.002), (6, 2, 40, 25, 10, 0.004);

-- Quests: type is the progress counted ("wait" counts minutes). Boss quests come from the Boss rows with NOT_ELIGIBLE_FOR_QUEST = 0.
CREATE TABLE Quests (ID INTEGER PRIMARY KEY, type TEXT, units INTEGER, bosses_to_unlock INTEGER, reward_circuits INTEGER,
  description_en TEXT, description_fr TEXT, description_es TEXT);
INSERT INTO Quests VALUES (1, 'levels', 3, 0, 10, 'Play 3 levels', 'Joue 3 niveaux', 'Juega 3 niveles');
INSERT INTO Quests VALUES (2, 'button', 20, 0, 10, 'Press 20 buttons', 'Appuie sur 20 boutons', 'Pulsa 20 botones');
INSERT INTO Quests VALUES (3, 'wait', 1, 0, 10, 'Wait 1 minute in waiting levels', 'Attends 1 minute dans les niveaux d''attente', 'Espera 1 minuto en los niveles de espera');
INSERT INTO Quests VALUES (4, 'flying_stuff', 5, 0, 10, 'Catch 5 flying things', 'Attrape 5 objets volants', 'Atrapa 5 objetos voladores');
INSERT INTO Quests VALUES (5, 'levels', 6, 1, 20, 'Play 6 levels', 'Joue 6 niveaux', 'Juega 6 niveles');

-- Achievements: IDs from 1 without gaps; incremental is the target (0: done on the first step). "levels" has a second tier (ID 23).
CREATE TABLE Achievements (ID INTEGER PRIMARY KEY, "group" TEXT, imageID TEXT, Coins INTEGER, XP INTEGER, incremental INTEGER,
  url TEXT, hidden INTEGER, name_en TEXT, name_fr TEXT, name_es TEXT, description_en TEXT, description_fr TEXT, description_es TEXT);
INSERT INTO Achievements VALUES (1, 'levels', 'achievement', 5, 5, 5, NULL, 0, 'Apprentice', 'Apprenti', 'Aprendiz', 'Reach 5 levels', 'Atteins 5 niveaux', 'Alcanza 5 niveles');
INSERT INTO Achievements VALUES (2, 'bosses', 'achievement', 5, 5, 1, NULL, 0, 'Boss slayer', 'Tueur de boss', 'Cazajefes', 'Beat a boss', 'Bats un boss', 'Vence a un jefe');
INSERT INTO Achievements VALUES (3, 'explorer', 'achievement', 5, 5, 1, NULL, 0, 'Explorer', 'Explorateur', 'Explorador', 'Complete a quest', 'Termine une quête', 'Completa una misión');
INSERT INTO Achievements VALUES (4, 'architect', 'achievement', 5, 5, 1, NULL, 0, 'Architect', 'Architecte', 'Arquitecto', 'Upgrade a boost', 'Améliore un boost', 'Mejora un potenciador');
INSERT INTO Achievements VALUES (5, 'time', 'achievement', 5, 5, 1, NULL, 0, 'Regular', 'Habitué', 'Habitual', 'Play for 1 hour', 'Joue pendant 1 heure', 'Juega durante 1 hora');
INSERT INTO Achievements VALUES (6, 'clicker', 'achievement', 5, 5, 50, NULL, 0, 'Clicker', 'Cliqueur', 'Clicador', 'Tap 50 times', 'Touche 50 fois', 'Toca 50 veces');
INSERT INTO Achievements VALUES (7, 'circuits', 'achievement', 5, 5, 20, NULL, 0, 'Collector', 'Collectionneur', 'Coleccionista', 'Earn 20 circuits', 'Gagne 20 circuits', 'Gana 20 circuitos');
INSERT INTO Achievements VALUES (8, 'buttons', 'achievement', 5, 5, 20, NULL, 0, 'Button pusher', 'Presse-bouton', 'Pulsador', 'Press 20 buttons', 'Appuie sur 20 boutons', 'Pulsa 20 botones');
INSERT INTO Achievements VALUES (9, 'walker', 'achievement', 5, 5, 1, NULL, 0, 'Walker', 'Marcheur', 'Caminante', 'Walk 1 km', 'Marche 1 km', 'Camina 1 km');
INSERT INTO Achievements VALUES (10, 'flyingTrash', 'achievement', 5, 5, 5, NULL, 0, 'Catcher', 'Attrapeur', 'Atrapador', 'Catch 5 flying things', 'Attrape 5 objets volants', 'Atrapa 5 objetos voladores');
INSERT INTO Achievements VALUES (11, 'questions', 'achievement', 5, 5, 2, NULL, 0, 'Know-it-all', 'Je-sais-tout', 'Sabelotodo', 'Answer 2 questions', 'Réponds à 2 questions', 'Responde a 2 preguntas');
INSERT INTO Achievements VALUES (12, 'blabbermouth', 'achievement', 5, 5, 10, NULL, 0, 'Chatterbox', 'Bavard', 'Charlatán', 'Open 10 levels', 'Ouvre 10 niveaux', 'Abre 10 niveles');
INSERT INTO Achievements VALUES (13, 'ranking', 'achievement', 10, 10, 0, NULL, 0, 'Number one', 'Numéro un', 'Número uno', 'Be first in a ranking', 'Sois premier d''un classement', 'Sé primero en una clasificación');
INSERT INTO Achievements VALUES (14, 'special1', 'achievement', 10, 10, 0, NULL, 1, 'Big spender', 'Dépensier', 'Derrochador', 'Pay to skip 5 talking levels', 'Paie pour passer 5 niveaux de dialogue', 'Paga para saltar 5 niveles de diálogo');
INSERT INTO Achievements VALUES (15, 'special2', 'achievement', 10, 10, 0, NULL, 1, 'Marathon', 'Marathon', 'Maratón', 'Finish a level of 100000 taps', 'Finis un niveau de 100000 appuis', 'Termina un nivel de 100000 toques');
INSERT INTO Achievements VALUES (16, 'special3', 'achievement', 10, 10, 0, NULL, 1, 'Stubborn', 'Têtu', 'Testarudo', 'Give 50 wrong answers to one question', 'Donne 50 mauvaises réponses à une question', 'Da 50 respuestas erróneas a una pregunta');
INSERT INTO Achievements VALUES (17, 'special4', 'achievement', 10, 10, 0, NULL, 1, 'Mystery', 'Mystère', 'Misterio', 'Nobody knows', 'Personne ne sait', 'Nadie lo sabe');
INSERT INTO Achievements VALUES (18, 'special5', 'achievement', 10, 10, 0, NULL, 1, 'Never give up', 'Jamais abandonner', 'Nunca te rindas', 'Beat the same boss 10 times in a row', 'Bats le même boss 10 fois de suite', 'Vence al mismo jefe 10 veces seguidas');
INSERT INTO Achievements VALUES (19, 'special6', 'achievement', 10, 10, 0, NULL, 1, 'Polyglot', 'Polyglotte', 'Políglota', 'Read 1000 levels in a second language', 'Lis 1000 niveaux dans une deuxième langue', 'Lee 1000 niveles en un segundo idioma');
INSERT INTO Achievements VALUES (20, 'special7', 'achievement', 10, 10, 0, NULL, 1, 'Nine lives', 'Neuf vies', 'Siete vidas', 'Lose 9999 lives in one flight', 'Perds 9999 vies en un vol', 'Pierde 9999 vidas en un vuelo');
INSERT INTO Achievements VALUES (21, 'special8', 'achievement', 10, 10, 0, NULL, 1, 'Binary', 'Binaire', 'Binario', 'Type the secret code in the level chooser', 'Tape le code secret dans le choix du niveau', 'Escribe el código secreto al elegir nivel');
INSERT INTO Achievements VALUES (22, 'special9', 'achievement', 10, 10, 0, NULL, 1, 'Numerologist', 'Numérologue', 'Numerólogo', 'Be at level 1 with exactly 7805 circuits', 'Sois au niveau 1 avec exactement 7805 circuits', 'Está en el nivel 1 con exactamente 7805 circuitos');
INSERT INTO Achievements VALUES (23, 'levels', 'achievement', 10, 10, 15, NULL, 0, 'Worker', 'Travailleur', 'Trabajador', 'Reach 15 levels', 'Atteins 15 niveaux', 'Alcanza 15 niveles');
