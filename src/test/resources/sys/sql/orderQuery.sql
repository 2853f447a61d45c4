SELECT id, amount FROM sys_order
