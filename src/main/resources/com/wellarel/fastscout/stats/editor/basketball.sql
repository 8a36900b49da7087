-- Schema of a basketball league stats database (H2 1.3), run on a new database by
-- CreateBasketballLeagueDialog and ExecSQL. Lines starting with # or - are skipped, the other lines
-- are joined with no separator, and a statement ends on a line ending with ';'.
-- Ids the program inserts without a value are AUTO_INCREMENT. The references keep rows in use
-- from being deleted, and make Build3DBs drop the copied rows of other leagues.

CREATE TABLE Version (
	Id INT NOT NULL PRIMARY KEY,
	Date TIMESTAMP,
	Comment VARCHAR(500));

INSERT INTO Version (Id, Date, Comment) VALUES (1, NOW(), 'Create version table, add displayname to team');

CREATE TABLE League (
	Id INT NOT NULL PRIMARY KEY,
	Name VARCHAR(400),
	Nick VARCHAR(50),
	Sport VARCHAR(50),
	MinutesPerGame INT,
	WellaRel INT);

CREATE TABLE Season (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	LeagueId INT REFERENCES League(Id),
	Name VARCHAR(50),
	Abrv VARCHAR(50),
	Start DATE,
	End DATE);

CREATE TABLE Venue (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	Name VARCHAR(400));

CREATE TABLE Team (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	LeagueId INT REFERENCES League(Id),
	Name VARCHAR(400),
	DisplayName VARCHAR(400),
	Nick VARCHAR(50),
	Abrv VARCHAR(40),
	City VARCHAR(40),
	State VARCHAR(40),
	Country VARCHAR(40),
	Division VARCHAR(100),
	Conference VARCHAR(100),
	ConfSize VARCHAR(50),
	VenueId INT REFERENCES Venue(Id));

CREATE TABLE TeamURL (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	TeamId INT REFERENCES Team(Id),
	ScheduleURL VARCHAR(200),
	RosterURL VARCHAR(200));

CREATE TABLE Player (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	Name VARCHAR(400),
	First VARCHAR(100),
	Last VARCHAR(100),
	Height INT,
	Weight INT,
	City VARCHAR(50),
	State VARCHAR(50),
	Country VARCHAR(50),
	Birthdate DATE);

CREATE TABLE PlayerSeason (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	PlayerId INT REFERENCES Player(Id),
	SeasonId INT REFERENCES Season(Id),
	TeamId INT REFERENCES Team(Id),
	Number INT,
	Position VARCHAR(10),
	Class VARCHAR(50),
	Salary INT,
	Active BOOLEAN);

CREATE TABLE Competition (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	SeasonId INT REFERENCES Season(Id),
	Start TIMESTAMP,
	HomeTeamId INT REFERENCES Team(Id),
	AwayTeamId INT REFERENCES Team(Id),
	Type VARCHAR(100),
	Attendance INT,
	Neutral BOOLEAN,
	Conference BOOLEAN,
	VenueId INT REFERENCES Venue(Id),
	Published INT);

CREATE TABLE CompetitionTeamStats (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	CompetitionId INT REFERENCES Competition(Id),
	TeamId INT REFERENCES Team(Id),
	GamesPlayed INT,
	GamesWon INT,
	GamesLost INT,
	FieldGoalsMade INT,
	FieldGoalsAttempted INT,
	ThreePointMade INT,
	ThreePointAttempted INT,
	FreeThrowsMade INT,
	FreeThrowsAttempted INT,
	ReboundsOffensive INT,
	ReboundsDefensive INT,
	ReboundsTeam INT,
	FoulsPersonal INT,
	Points INT,
	Assists INT,
	Turnovers INT,
	Blocks INT,
	Steals INT,
	PointsQtr1 INT,
	PointsQtr2 INT,
	PointsQtr3 INT,
	PointsQtr4 INT,
	PointsHalf1 INT,
	PointsHalf2 INT,
	PointsOvertime INT,
	PointsFastBreak INT,
	PointsInPaint INT,
	PointsHighest INT,
	PointsBiggestLead INT,
	PointsUnanswered INT);

CREATE TABLE CompetitionPlayerStats (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	CompetitionId INT REFERENCES Competition(Id),
	TeamId INT REFERENCES Team(Id),
	PlayerId INT REFERENCES Player(Id),
	GamesPlayed INT,
	GamesStarted INT,
	FieldGoalsMade INT,
	FieldGoalsAttempted INT,
	ThreePointMade INT,
	ThreePointAttempted INT,
	FreeThrowsMade INT,
	FreeThrowsAttempted INT,
	ReboundsOffensive INT,
	ReboundsDefensive INT,
	FoulsPersonal INT,
	Points INT,
	Assists INT,
	Turnovers INT,
	Blocks INT,
	Steals INT,
	SecondsPlayed INT);
