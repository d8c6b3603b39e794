-- Source of sgmrt.zip (build.sh): the MRT graph MrtFragment loads. Lines EW, NS and CC.
-- An interchange is a vertex per line in MRTVERTEXIC (on its line's MRTEDGE rows) plus one vertex of the
-- same NAME in MRTVERTEX (the spinner entry), joined to each of them by MRTEDGEIC rows: showRoute reads a
-- change as line vertex, MRTVERTEX vertex, line vertex of the same name.
-- MRTEDGE and MRTEDGEIC rows are loaded both ways; MRTEDGESPEC rows only from STATION1 to STATION2.
-- TRAVELTIME in minutes; WEIGHT is what the route search adds up.
PRAGMA user_version=5;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES('en_US');
CREATE TABLE MRTVERTEX(_id INTEGER PRIMARY KEY,ID TEXT,NAME TEXT,LAT REAL,LNG REAL);
CREATE TABLE MRTVERTEXIC(_id INTEGER PRIMARY KEY,ID TEXT,NAME TEXT,LAT REAL,LNG REAL);
CREATE TABLE MRTEDGE(_id INTEGER PRIMARY KEY,STATION1 TEXT,STATION2 TEXT,TRAVELTIME INTEGER,WEIGHT INTEGER);
CREATE TABLE MRTEDGESPEC(_id INTEGER PRIMARY KEY,STATION1 TEXT,STATION2 TEXT,TRAVELTIME INTEGER,WEIGHT INTEGER);
CREATE TABLE MRTEDGEIC(_id INTEGER PRIMARY KEY,STATION1 TEXT,STATION2 TEXT,TRAVELTIME INTEGER,WEIGHT INTEGER);
INSERT INTO MRTVERTEX(ID,NAME,LAT,LNG) VALUES
('EW12','Bugis',1.3009,103.8559),('EW14','Raffles Place',1.2840,103.8515),('EW15','Tanjong Pagar',1.2765,103.8458),
('NS22','Orchard',1.3040,103.8322),('NS23','Somerset',1.3007,103.8386),
('CC2','Bras Basah',1.2969,103.8507),('CC3','Esplanade',1.2934,103.8555),('CC4','Promenade',1.2939,103.8604),
('EW13/NS25','City Hall',1.2931,103.8520),('NS24/CC1','Dhoby Ghaut',1.2990,103.8455);
INSERT INTO MRTVERTEXIC(ID,NAME,LAT,LNG) VALUES
('EW13','City Hall',1.2931,103.8520),('NS25','City Hall',1.2931,103.8520),
('NS24','Dhoby Ghaut',1.2990,103.8455),('CC1','Dhoby Ghaut',1.2990,103.8455);
-- loadStations adds the first character of ID (LAT) and of NAME (LNG), divided by 1000; the values above are the places.
UPDATE MRTVERTEX SET LAT=LAT-unicode(ID)/1000.0,LNG=LNG-unicode(NAME)/1000.0;
UPDATE MRTVERTEXIC SET LAT=LAT-unicode(ID)/1000.0,LNG=LNG-unicode(NAME)/1000.0;
INSERT INTO MRTEDGE(STATION1,STATION2,TRAVELTIME,WEIGHT) VALUES
('EW12','EW13',2,2),('EW13','EW14',2,2),('EW14','EW15',2,2),
('NS22','NS23',2,2),('NS23','NS24',2,2),('NS24','NS25',3,3),
('CC1','CC2',2,2),('CC2','CC3',2,2);
-- Esplanade and Promenade: the two directions take different times.
INSERT INTO MRTEDGESPEC(STATION1,STATION2,TRAVELTIME,WEIGHT) VALUES
('CC3','CC4',3,3),('CC4','CC3',2,2);
-- Interchange edges take no minutes: showRoute adds INTERCHANGE_MINUTES (5) for each change.
INSERT INTO MRTEDGEIC(STATION1,STATION2,TRAVELTIME,WEIGHT) VALUES
('EW13/NS25','EW13',0,3),('EW13/NS25','NS25',0,3),
('NS24/CC1','NS24',0,3),('NS24/CC1','CC1',0,3);
