-- Schema of the master basketball database that JDBCBasketballEditor, the espn scraper and
-- PasteBoxScoreBasketball edit, and that Build3DBs splits into one league database each.
-- It runs in MariaDB/MySQL (mysql client) and in H2 (ExecSQL): lines starting with # or - are
-- skipped, the other lines are joined with no separator, and a statement ends on a line ending
-- with ';'. The tables shared with basketball.sql have its columns, except that Season's are
-- StartDate and EndDate (Build3DBs and DBCopy rename them).

CREATE TABLE League (
	Id INT NOT NULL PRIMARY KEY,
	Name VARCHAR(400),
	Nick VARCHAR(50),
	Sport VARCHAR(50),
	MinutesPerGame INT,
	WellaRel INT);

CREATE TABLE Season (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	LeagueId INT,
	Name VARCHAR(50),
	Abrv VARCHAR(50),
	StartDate DATE,
	EndDate DATE);

CREATE TABLE Venue (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	Name VARCHAR(400));

CREATE TABLE Team (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	LeagueId INT,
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
	VenueId INT);

CREATE VIEW ConferenceList AS SELECT MIN(Id) AS Id, Conference FROM Team WHERE Conference IS NOT NULL GROUP BY Conference;

CREATE TABLE TeamURL (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	TeamId INT,
	ScheduleURL VARCHAR(200),
	RosterURL VARCHAR(200));

-- A team's or player's name in an outside source (DataSourceId 1 box scores, 3 ESPN).
CREATE TABLE TeamMapping (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	SourceIdentifier VARCHAR(400),
	TeamId INT,
	DataSourceId INT);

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

CREATE TABLE PlayerMapping (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	PlayerId INT,
	DataSourceId INT,
	SourceIdentifier VARCHAR(400));

CREATE TABLE PlayerSeason (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	PlayerId INT,
	SeasonId INT,
	TeamId INT,
	Number INT,
	Position VARCHAR(10),
	Class VARCHAR(50),
	Salary INT,
	Active BOOLEAN);

CREATE TABLE RosterImport (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	RunDate TIMESTAMP NULL,
	TeamId INT,
	NewPlayerCount INT,
	UpdatedPlayerCount INT);

-- Status: 0 scraped, -1 box score being edited, 2 box score finished.
CREATE TABLE Schedule (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	SeasonId INT,
	GameDate DATE,
	GameTime TIME,
	AwayTeamId INT,
	HomeTeamId INT,
	IsNeutral BOOLEAN,
	BoxScoreURL VARCHAR(200),
	Status INT,
	CompetitionId INT,
	Source VARCHAR(45),
	Created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	Scraped TIMESTAMP NULL);

CREATE TABLE Competition (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	SeasonId INT,
	Start TIMESTAMP NULL,
	HomeTeamId INT,
	AwayTeamId INT,
	Type VARCHAR(100),
	Attendance INT,
	Neutral BOOLEAN,
	Conference BOOLEAN,
	VenueId INT,
	Published INT);

CREATE TABLE CompetitionTeamStats (
	Id INT AUTO_INCREMENT PRIMARY KEY,
	CompetitionId INT,
	TeamId INT,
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
	CompetitionId INT,
	TeamId INT,
	PlayerId INT,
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
