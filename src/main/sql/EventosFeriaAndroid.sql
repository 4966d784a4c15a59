CREATE TABLE EventosFeriaAndroid (
    Telefono NVARCHAR(20),
    Seccion NVARCHAR(50),
    Status INT,
    Fecha NVARCHAR(10),
    Hora NVARCHAR(8)
);
