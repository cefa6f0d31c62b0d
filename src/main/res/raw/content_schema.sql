CREATE TABLE AppDomainSettings ([_id] INTEGER PRIMARY KEY, [Name] TEXT, [Value] TEXT, [Revision] INTEGER);
CREATE TABLE Item ([_id] INTEGER PRIMARY KEY, [Name] TEXT, [Content] TEXT, [ItemType] TEXT, [ImageId] INTEGER, [ImageUrl] TEXT, [ImageFileName] TEXT, [ImageFolderName] TEXT, [Revision] INTEGER);
CREATE TABLE ItemExtraProperties ([_id] INTEGER PRIMARY KEY, [ItemId] INTEGER, [Key] TEXT, [Value] TEXT, [Revision] INTEGER);
CREATE INDEX ItemExtraPropertiesItem ON ItemExtraProperties ([ItemId]);
CREATE TABLE MaxRevisionNumbers ([_id] INTEGER PRIMARY KEY, [TableName] TEXT, [MaxRevision] INTEGER)
